/*
 * Two stateless wrappers, over service.categoryList and service.parentCategoryList, that pass uid
 * and data through and compose SchedulerUtils.ioToMain() onto each returned Observable.
 */
package com.rennovo.xyyd.mvp.model

import com.rennovo.xyyd.api.RetrofitManager
import com.rennovo.xyyd.base.rxjava.SchedulerUtils

import io.reactivex.Observable

class CategoryModel2 {

    fun categoryList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.categoryList(uid, data).compose(SchedulerUtils.ioToMain())
    }

    fun parentCategoryList(uid: Int, data: String): Observable<String> {
        return RetrofitManager.service.parentCategoryList(uid, data).compose(SchedulerUtils.ioToMain())
    }
}
