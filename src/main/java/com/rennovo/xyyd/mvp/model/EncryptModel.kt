/*
 * Forwards six card encryption, decoding, reading and card-number requests to
 * RetrofitManager.service. Each passes uid and data through untouched and composes the
 * Observable<String> with SchedulerUtils.ioToMain(). The class keeps no state and transforms
 * nothing, so any encrypting or decoding of data happens outside these methods.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class EncryptModel {

    fun sendCardEncryption(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendCardEncryption(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The Syntony variant is its own service call and is not chained after sendCardEncryption
     * here, so any ordering between the two is up to the caller.
     */
    fun sendCardEncryptionSyntony(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendCardEncryptionSyntony(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun readCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.readCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun sendCardDecode(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendCardDecode(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Like sendCardEncryptionSyntony, this is issued independently of its plain counterpart,
     * sendCardDecode.
     */
    fun sendCardDecodeSyntony(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendCardDecodeSyntony(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getEncryptCardNum(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getEncryptCardNum(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
