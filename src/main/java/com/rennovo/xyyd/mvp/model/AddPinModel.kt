/*
 * Three stateless wrappers over the addPwd, addPwdInGateway and addPwdInAccessControl service
 * calls, each returning the service Observable composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddPinModel {

    fun addPwd(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPwd(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The plain, gateway and access-control variants differ only in the endpoint; uid and data
     * pass through identically.
     */
    fun addPwdInGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPwdInGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addPwdInAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addPwdInAccessControl(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
