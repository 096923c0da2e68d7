/*
 * Wraps fingerprint list, delete and callback endpoints of RetrofitManager.service, passing uid
 * and data through unchanged and composing SchedulerUtils.ioToMain() onto each returned
 * Observable, with no state kept.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ManagerFingerprintModel {

    fun getFingerprintList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getFingerprintList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteFingerprint(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteFingerprint(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * deleteRemoteFinger and deleteRemoteFingerGateway share a signature and differ only in the
     * endpoint reached.
     */
    fun deleteRemoteFinger(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteRemoteFinger(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteRemoteFingerGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteRemoteFingerGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Same service.fingerCallBack endpoint as AddFingerprintModel.fingerCallBack.
     */
    fun fingerCallBack(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.fingerCallBack(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
