/*
 * Asks the model for the app-update reply and routes it to the attached view. A successful reply
 * hands its possibly null APPBean to appUpdate, and anything else shows an error. Unlike the other
 * presenters here, the reply is parsed as plain JSON with no DES step.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.APPBean
import com.rennovo.xyyd.mvp.model.APPModel
import com.rennovo.xyyd.mvp.view.APPView
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil

import io.reactivex.functions.Consumer

class APPPresenter : BasePresenter<APPView.View>(), APPView.Presenter {

    val model: APPModel by lazy { APPModel() }

    override fun update() {
        checkViewAttached()
        addSubscription(model.update()
                .subscribe(Consumer { result ->
                    mRootVIew?.let {
                        LogUtil.i("api", "+++++++" + result)
                        // Gson needs the anonymous TypeToken subclass to keep the generic
                        // BaseBean<APPBean?> type. The data may be null, and appUpdate receives it
                        // as it is.
                        val baseBean = GsonUtils.fromJson<BaseBean<APPBean?>>(result, object : TypeToken<BaseBean<APPBean?>>() {}.type)
                        if (baseBean.statusCode == 200) {
                            if (baseBean.errno == StatusCode.API_SUCCESS) {
                                it.appUpdate(baseBean.data)
                            } else {
                                it.showError(baseBean.errmsg)
                            }
                        } else {
                            it.showError("服务器出错！")
                        }
                    }
                }, Consumer {
                    // Only a failure with a non-null cause reaches the view; one without a cause
                    // is dropped.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
