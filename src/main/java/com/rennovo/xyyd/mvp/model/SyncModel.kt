/*
 * Wraps service.syncManager, syncNotify, syncPwdAndCard and updateAdmin as expression-bodied
 * functions; uid and data go through unchanged and each returned Observable is composed with
 * SchedulerUtils.ioToMain(), with no state held between calls.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SyncModel {

    fun syncManager(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncManager(uid, data).compose(SchedulerUtils.ioToMain())

    fun syncNotify(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncNotify(uid, data).compose(SchedulerUtils.ioToMain())

    /**
     * syncPwdAndCard is a single endpoint call, not separate password and card requests.
     */
    fun syncPwdAndCard(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.syncPwdAndCard(uid, data).compose(SchedulerUtils.ioToMain())

    fun updateAdmin(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.updateAdmin(uid, data).compose(SchedulerUtils.ioToMain())
}
