/*
 * Unlike the uid-and-data wrappers beside it, sends mobile and password, returning service.login's
 * Observable composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LoginModel {

    fun login(mobile: String, password: String): Observable<String> {
        return RetrofitManager.service.login(mobile, password).compose(SchedulerUtils.ioToMain())
    }
}
