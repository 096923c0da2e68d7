/*
 * Wraps the gateway endpoints of RetrofitManager.service: info, add, lock binding, update, remote
 * operations, quantity update and LoRa update log. Every method passes uid and data through
 * unchanged and returns the service Observable after compose(SchedulerUtils.ioToMain()); the class
 * keeps no fields.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GatewayModel {

    /**
     * Reaches the same service.gatewayInfo as LoraModel.gatewayInfo.
     */
    fun gatewayInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.gatewayInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The method name differs from the endpoint: this calls service.bindGatewayLock.
     */
    fun bindLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.bindGatewayLock(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun remoteByGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.remoteByGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * remoteByGateway and remoteByLora share the (uid, data) signature and differ only in the
     * endpoint reached.
     */
    fun remoteByLora(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.remoteByLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateQuantity(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateQuantity(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun loraUpdateLog(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.loraUpdateLog(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
