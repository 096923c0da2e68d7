/*
 * Lists, adds and deletes passwords for ManagerView.View. Each of its three methods builds a JSON
 * body and encodes it with DesCbcUtil under the DES_KEY from UserPreference. It then sends that
 * text with the uid through ManagerModel. The reply is decoded with the same key and parsed into a
 * BaseBean. Success goes to showPass or showSuccess, a refusal to showError with errmsg, a non-200
 * status to a fixed server-error text, and an empty decoded reply to lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.bean.json.AddPassJson
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.ManagerModel
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class ManagerPresenter : BasePresenter<ManagerView.View>(), ManagerView.Presenter {

    /**
     * Built lazily on the first request and shared by all three methods.
     */
    val model: ManagerModel by lazy { ManagerModel() }

    /**
     * Only the uid is sent, so the whole list comes back in one reply with no paging.
     */
    override fun getPassList(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws here, before any request, when getString returns null; the same key is
        // captured to decode the reply.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.getPassList(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // showPass receives a MutableList<PassBean>; the TypeToken keeps the
                            // element type at run time so Gson builds PassBean objects.
                            val bean = GsonUtils.fromJson<BaseBean<MutableList<PassBean>>>(jsStr, object : TypeToken<BaseBean<MutableList<PassBean>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showPass(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Only a throwable with a cause is reported, and it is the cause that
                        // throwException turns into text.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * manager_id is passed as the second argument of DeleteCardJson, the same body type that
     * MainCardPresenter.m1Delete builds.
     */
    override fun deletePass(uid: Int, manager_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, manager_id)))
        val disposable = model.deletePass(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // Text lacking statusCode calls lastLogin, and the code then still
                            // parses it below.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * type, password, card_num and note go together into AddPassJson and are not checked here. The
     * password travels only inside the body that DesCbcUtil encodes.
     */
    override fun addPass(uid: Int, type: Int, password: String, card_num: String, note: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPassJson(uid, type, password, card_num, note)))
        val disposable = model.addPass(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                // Example: statusCode 200 with errno API_SUCCESS passes the
                                // reply's String data to showSuccess, while 200 with any other
                                // errno shows errmsg instead.
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // Registered through addSubscription only after the whole chain has been subscribed.
        addSubscription(disposable)
    }
}
