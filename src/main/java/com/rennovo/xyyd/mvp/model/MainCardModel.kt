/*
 * Wraps four m1 endpoints of RetrofitManager.service: list, card key, delete and add. Each
 * forwards uid and data unchanged and returns the service Observable after
 * compose(SchedulerUtils.ioToMain()); the class has no fields.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MainCardModel {

    fun m1List(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1List(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * getCardKey transforms nothing itself; the key arrives only within the reply string.
     */
    fun getCardKey(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCardKey(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun m1Delete(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1Delete(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun m1Add(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.m1Add(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
