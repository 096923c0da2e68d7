/*
 * Wraps three user calls of the shared Retrofit service. Each takes a user id plus an already
 * prepared payload string and returns the raw reply string composed with
 * SchedulerUtils.ioToMain(). Callers do any encoding and parsing.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class UpdateUserModel {

    fun getUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateUserInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateUserInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addSecondaryAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSecondaryAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
