/*
 * Wraps service.getOpenLockList, getOpenLog and syncOpenLog as expression-bodied functions that
 * pass uid and data through unchanged and compose SchedulerUtils.ioToMain() onto each returned
 * Observable; no state is kept.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class OpenLockListModel {

    fun getOpenLockList(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.getOpenLockList(uid, data).compose(SchedulerUtils.ioToMain())

    fun getOpenLog(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.getOpenLog(uid, data).compose(SchedulerUtils.ioToMain())

    fun syncOpenLog(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncOpenLog(uid, data).compose(SchedulerUtils.ioToMain())
}
