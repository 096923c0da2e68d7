/*
 * Wraps lock update, reset, reset-callback and time endpoints of RetrofitManager.service as
 * expression-bodied functions. Each passes uid and data through unchanged and composes
 * SchedulerUtils.ioToMain() onto the returned Observable; the class holds no state.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LockSettingModel {

    fun updateLock(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.updateLock(uid, data).compose(SchedulerUtils.ioToMain())

    fun resetLock(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.resetLock(uid, data).compose(SchedulerUtils.ioToMain())

    fun resetCallback(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.resetCallback(uid, data).compose(SchedulerUtils.ioToMain())

    fun syncTime(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncTime(uid, data).compose(SchedulerUtils.ioToMain())

    fun getLockTime(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.getLockTime(uid, data).compose(SchedulerUtils.ioToMain())

    /**
     * getTimeLora and syncTimeLora reach separate endpoints from getLockTime and syncTime,
     * although the arguments are the same, so swapping them compiles without complaint.
     */
    fun getTimeLora(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.getTimeLora(uid, data).compose(SchedulerUtils.ioToMain())

    fun syncTimeLora(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncTimeLora(uid, data).compose(SchedulerUtils.ioToMain())
}
