/*
 * Three stateless wrappers over the gatewayReadTime, gatewaySyncTime and gatewayGetLog service
 * calls; each passes uid and data through and returns the service Observable composed with
 * SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GatewaySyncModel {

    fun gatewayReadTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.gatewayReadTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun gatewaySyncTime(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.gatewaySyncTime(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun gatewayGetLog(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.gatewayGetLog(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
