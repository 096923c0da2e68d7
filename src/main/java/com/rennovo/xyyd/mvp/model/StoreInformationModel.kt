package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class StoreInformationModel {

    /**
     * This calls service.getHotelInfo, not a service method named getInfo.
     */
    fun getInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getHotelInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
