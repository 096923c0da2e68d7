/*
 * Provides two stateless calls, getFact and check. Each forwards uid and data unchanged to
 * RetrofitManager.service and composes the returned Observable<String> with
 * SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class FactModel {

    fun getFact(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getFact(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun check(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.check(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
