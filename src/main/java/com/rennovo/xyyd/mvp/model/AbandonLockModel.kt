/*
 * Two stateless wrappers that hand uid and data unchanged to service.abandonLock or
 * service.abandonLock2 and return that Observable composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AbandonLockModel {

    fun abandonLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.abandonLock(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun abandonLock2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.abandonLock2(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
