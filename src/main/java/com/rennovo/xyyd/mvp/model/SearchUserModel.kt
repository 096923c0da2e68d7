/*
 * Two stateless wrappers over service.searchUserData and service.deleteManager; uid and data go
 * through unchanged and each Observable is composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SearchUserModel {

    fun searchUserData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.searchUserData(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteManager(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteManager(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
