/*
 * Wraps the password list and delete endpoints of RetrofitManager.service; each method forwards
 * uid and data untouched and returns the service Observable after
 * compose(SchedulerUtils.ioToMain()). No state is kept.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GetPwdListModel {

    fun getPwdList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPwdList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deletePassword(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deletePassword(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * deletePasswordInAccessControl, deletePasswordInGateway and deleteLimitPasswordInGateway
     * share the (uid, data) signature, so only the method choice decides which endpoint is hit.
     */
    fun deletePasswordInAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deletePasswordInAccessControl(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deletePasswordInGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deletePasswordInGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteLimitPasswordInGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteLimitPasswordInGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
