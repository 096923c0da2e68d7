/*
 * Two stateless wrappers over service.getMessageList and service.deleteMessage that pass uid and
 * data through and compose SchedulerUtils.ioToMain() onto the result.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class MessageModel {

    fun getMessageList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getMessageList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteMessage(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteMessage(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
