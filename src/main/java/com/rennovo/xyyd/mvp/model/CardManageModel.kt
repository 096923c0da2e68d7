/*
 * Wraps card list, delete, notify and sync endpoints of RetrofitManager.service; every method
 * passes uid and data through unchanged and composes SchedulerUtils.ioToMain() onto the returned
 * Observable. The class holds no state.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CardManageModel {

    fun getCardList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.getCardList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * deleteCard and its gateway and access-control variants differ only in which endpoint they
     * reach.
     */
    fun deleteCardInGateway(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCardInGateway(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun deleteCardInAccessControl(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.deleteCardInAccessControl(uid, data).compose(SchedulerUtils.ioToMain())
    }

    /**
     * Same service.notifyCard endpoint as AddCardModel.notifyCard.
     */
    fun notifyCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.notifyCard(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun syncCard(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.syncCard(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
