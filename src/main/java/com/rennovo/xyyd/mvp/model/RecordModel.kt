/*
 * Expression-bodied wrappers over service.setCoercionStatus and service.deleteHistory that forward
 * uid and data unchanged and compose SchedulerUtils.ioToMain() onto each returned Observable.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class RecordModel {

    fun setCoercionStatus(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.setCoercionStatus(uid, data).compose(SchedulerUtils.ioToMain())

    fun deleteHistory(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.deleteHistory(uid, data).compose(SchedulerUtils.ioToMain())
}
