/*
 * Forwards fingerprint-related calls to RetrofitManager.service with uid and data untouched,
 * composing each returned Observable with SchedulerUtils.ioToMain(); the class keeps no state
 * between calls.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddFingerprintModel {

    fun addFingerprint(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addFingerprint(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Reaches the same service.fingerCallBack as ManagerFingerprintModel.fingerCallBack.
     */
    fun fingerCallBack(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.fingerCallBack(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getLockCallbackInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getLockCallbackInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
