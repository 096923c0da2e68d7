/*
 * Wraps the lock-settings endpoints of RetrofitManager.service: lock info, lockSet, single-option
 * setters and a raw data upload. Every method passes its arguments through untouched and returns
 * the service Observable after compose(SchedulerUtils.ioToMain()); nothing subscribes here, so
 * results reach the caller only through its own subscription.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class SetModel {

    /**
     * lockInfo and lockSet reach different endpoints with the same (uid, data) shape, so the
     * method chosen alone decides which endpoint is hit.
     */
    fun lockInfo(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.lockInfo(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun lockSet(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.lockSet(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * From here to setLora, each setter has no parameter besides uid and data, so any option value
     * must already be inside data; this class adds no default of its own.
     */
    fun passageway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.passageway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun doubleAuth(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.doubleAuth(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun preventOpen(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.preventOpen(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun cardEncryption(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.cardEncryption(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setVolume(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setVolume(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setDirection(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setDirection(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setLanguage(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setLanguage(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setAllowReset(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setAllowReset(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setCallBack(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setCallBack(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun setLora(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.setLora(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * The lock's own data goes up as it is and the reply is plain text.
     */
    fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String): Observable<String> {
        // Unlike the rest, takes mac_id, an Int lock_id and syncData as separate arguments instead
        // of one data string.
        return RetrofitManager.service.uploadLockData(uid, mac_id, lock_id, syncData).compose(SchedulerUtils.ioToMain())
    }
}
