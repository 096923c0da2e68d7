/*
 * Three stateless wrappers over service.getPassList, deletePass and addPass; uid and data pass
 * through unchanged and each returned Observable is composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ManagerModel {

    fun getPassList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPassList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deletePass(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deletePass(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addPass(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPass(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
