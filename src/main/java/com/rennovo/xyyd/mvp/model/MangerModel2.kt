/*
 * Forwards uid and data to service.getUserInfoByLockId and returns that Observable composed with
 * SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MangerModel2 {

    fun getUserInfoByLockId(uid: Int, data: String): Observable<String> =
        RetrofitManager.service.getUserInfoByLockId(uid, data).compose(SchedulerUtils.ioToMain())
}
