/*
 * Two stateless wrappers over service.quitCardDecode and service.quitCardDecodeSyntony, which
 * share the (uid, data) signature and differ only in endpoint; each result is composed with
 * SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ReadCardModel {

    fun quitCardDecode(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.quitCardDecode(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun quitCardDecodeSyntony(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.quitCardDecodeSyntony(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
