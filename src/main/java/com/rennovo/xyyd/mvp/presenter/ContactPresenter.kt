/*
 * Loads one page of contacts for ContactView. A PageJson is serialized, DES-encrypted with the
 * stored key and sent through ContactModel. The hex reply is decrypted and parsed into a BaseBean
 * holding a BaseList of ContactBean, and the view then gets the list, an error text or a lastLogin
 * call.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.ContactBean
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.ContactModel
import com.rennovo.xyyd.mvp.view.ContactView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class ContactPresenter : BasePresenter<ContactView.View>(), ContactView.Presenter {

    val model: ContactModel by lazy { ContactModel() }

    override fun getUserList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Serialization happens before encryption, so the model is given only ciphertext plus the
        // plain uid argument.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        addSubscription(model.getUserList(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // key is non-null here because the !! used when building info smart-casts
                        // it.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The data is wrapped in BaseList, so the view receives the whole
                            // wrapper rather than a bare list.
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<ContactBean>>>(result, object : TypeToken<BaseBean<BaseList<ContactBean>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showList(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // If the view has gone by the time the error arrives, the error is dropped
                    // just like a late reply.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
