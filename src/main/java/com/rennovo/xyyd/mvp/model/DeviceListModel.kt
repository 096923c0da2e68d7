/*
 * Exposes six stateless remote calls for device, access-control, user-info and card-sender data.
 * Each forwards uid and data untouched to one RetrofitManager.service method and returns that
 * Observable<String> after composing SchedulerUtils.ioToMain(). Any parsing of the string is left
 * to the subscriber. No method here depends on another, so they can be called in any order.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class DeviceListModel {

    fun getDeviceList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDeviceList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getAccessControlList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getAccessControlList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * This is a separate service call, getAccessControlList2, and this model never merges its
     * result with getAccessControlList.
     */
    fun getAccessControlList2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getAccessControlList2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteDevice(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteDevice(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The method is named userInfo but forwards to service.getMyInfo, so searching for the service
     * call by this name will not find it.
     */
    fun userInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getMyInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCardSender(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCardSender(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
