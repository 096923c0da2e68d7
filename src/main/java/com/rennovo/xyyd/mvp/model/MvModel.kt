/*
 * Three stateless wrappers over service.manageCardList, getDecodeInfo and getEncryptInfo,
 * forwarding uid and data untouched and composing SchedulerUtils.ioToMain() onto each Observable.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MvModel {

    fun manageCardList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.manageCardList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * No decoding or encrypting happens in this class; any such result is inside the service's
     * reply string.
     */
    fun getDecodeInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDecodeInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getEncryptInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getEncryptInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
