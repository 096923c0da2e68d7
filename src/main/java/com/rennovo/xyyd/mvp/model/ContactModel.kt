/*
 * Forwards uid and data to service.getUserList and returns that Observable composed with
 * SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class ContactModel {

    fun getUserList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getUserList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
