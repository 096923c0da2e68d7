/*
 * Wraps five cpuCard-related endpoints of RetrofitManager.service: list, add, code, delete and
 * data. Each passes uid and data through untouched and returns the service Observable after
 * compose(SchedulerUtils.ioToMain()), with no state kept between calls.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CpuModel {

    fun cpuCardList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.cpuCardList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCpuCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCpuCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * getCpuCode transforms nothing itself; whatever code it yields is inside the service's reply
     * string.
     */
    fun getCpuCode(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCpuCode(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCpuCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCpuCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun getCpuData(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCpuData(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
