/*
 * Wraps the hand list, add and delete endpoints of RetrofitManager.service, forwarding uid and
 * data unchanged and composing SchedulerUtils.ioToMain() onto each returned Observable; the class
 * has no fields.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class HandModel {

    fun handList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.handList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addHand(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addHand(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteHandByGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * deleteHandByBlue and deleteHandByBlueNotify are separate endpoints with identical arguments,
     * so a call to one never reaches the other.
     */
    fun deleteHandByBlue(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByBlue(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteHandByBlueNotify(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteHandByBlueNotify(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
