/*
 * Exposes getPassList, which forwards uid and data to service.getPassList2 rather than a
 * same-named method and applies SchedulerUtils.ioToMain() to the resulting Observable<String>.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class GModel {

    fun getPassList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getPassList2(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
