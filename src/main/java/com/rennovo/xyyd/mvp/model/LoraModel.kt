/*
 * Mixes LoRa and general gateway calls, and four of its five method names differ from the service
 * endpoints they reach, so match calls by endpoint rather than by name. Arguments pass through
 * unchanged and each Observable is composed with SchedulerUtils.ioToMain(); no state is kept.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class LoraModel {

    /**
     * Reaches the same service.gatewayInfo as GatewayModel.gatewayInfo.
     */
    fun gatewayInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.gatewayInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.addLora: a gateway added here is a LoRa gateway.
     */
    fun addGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.loraList: the LoRa gateways only.
     */
    fun gatewayList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.loraList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Calls service.deleteLora, and deleteLock2 service.deleteGateway.
     */
    fun deleteLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteLock2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
