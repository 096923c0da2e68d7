/*
 * Holds two stateless calls that hand uid and the data string straight to
 * RetrofitManager.service's sendMail or updateMail. Each applies SchedulerUtils.ioToMain() to the
 * resulting Observable<String>.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class EmailModel {
    fun sendMail(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.sendMail(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateMail(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateMail(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
