/*
 * Wraps service.openLock, openLockFloor and openNotify as expression-bodied functions; uid and
 * data go through unchanged and each returned Observable is composed with
 * SchedulerUtils.ioToMain(), with no state held between calls.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GetOpenParamerModel {

    fun openLock(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.openLock(uid, data).compose(SchedulerUtils.ioToMain())

    fun openLockFloor(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.openLockFloor(uid, data).compose(SchedulerUtils.ioToMain())

    fun openNotify(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.openNotify(uid, data).compose(SchedulerUtils.ioToMain())
}
