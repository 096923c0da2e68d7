/*
 * Two stateless wrappers over service.newAddUser and service.addSecondaryAdmin; uid and data go
 * through unchanged and each Observable is composed with SchedulerUtils.ioToMain().
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class NewAddUserModel {

    fun newAddUser(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.newAddUser(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun addSecondaryAdmin(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.addSecondaryAdmin(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
