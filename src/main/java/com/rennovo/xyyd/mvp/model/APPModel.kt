package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class APPModel {

    /**
     * This calls service.getAppVersion, not a service method named update.
     */
    fun update(): Observable<String> {
        return RetrofitManager.service.getAppVersion().compose(SchedulerUtils.ioToMain())
    }
}
