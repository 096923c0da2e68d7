/*
 * Wraps two remote calls, getDeviceInfo and getWechatQrAddress, in a stateless class. Each passes
 * the caller's uid and data string unchanged to the matching RetrofitManager.service method and
 * composes the returned Observable<String> with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class DeviceInfoModel {

    fun getDeviceInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getDeviceInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getWechatQrAddress(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getWechatQrAddress(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
