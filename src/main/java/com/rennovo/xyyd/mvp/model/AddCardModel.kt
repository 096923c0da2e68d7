/*
 * Wraps the card endpoints of RetrofitManager.service: each method hands uid and data through
 * untouched and returns the service's Observable after compose(SchedulerUtils.ioToMain()). No
 * method subscribes, so results reach the caller only through its own subscription. The class
 * keeps no fields, so calls are independent and any step order is left to the caller.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddCardModel {

    fun addCardStepOne(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepOne(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * addCardStepTwo, addCardStepTwo2 and addCardStepTwoAccessControl share the (uid, data)
     * signature, so the compiler will not flag a call to the wrong one.
     */
    fun addCardStepTwo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCardStepTwo2(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwo2(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addOneCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addOneCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCardStepTwoAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardStepTwoAccessControl(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCardInGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardInGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun notifyCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.notifyCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun removeCardByCardNumAndLockId(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.removeCardByCardNumAndLockId(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
