/*
 * Groups the lock, admin, card-sender and elevator-floor calls on RetrofitManager.service. Each
 * method passes its arguments through untouched and returns the service's Observable after
 * compose(SchedulerUtils.ioToMain()); the class has no fields, so instances are interchangeable.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class AddLoackModel {

    fun addLock(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addLock(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addSuccess(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSuccess(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * addSuccess and addSuccessNew reach distinct endpoints with the same (uid, data) shape; which
     * one applies is the caller's choice.
     */
    fun addSuccessNew(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSuccessNew(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addCardSender(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addCardSender(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateCardSender(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateCardSender(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun updateElevatorFloorNum(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.updateElevatorFloorNum(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The lock's admin comes back as plain JSON, not DES text.
     */
    fun getAdmin(uid: Int, mac_id: String, bluetooth: String): Observable<String> {
        // Unlike the other methods, the lock is identified by two separate strings, mac_id and
        // bluetooth, rather than inside a single data string.
        return RetrofitManager.service.getAdmin(uid, mac_id, bluetooth).compose(SchedulerUtils.ioToMain())
    }
}
