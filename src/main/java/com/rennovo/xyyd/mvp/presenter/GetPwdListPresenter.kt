/*
 * Drives a lock's password screen: it pages through the lock's passwords and deletes one by three
 * routes, a plain delete, an access-control delete and a gateway delete. Every call serializes a
 * request object to JSON, encrypts it with DesCbcUtil under the DES key stored in UserPreference,
 * and posts it through GetPwdListModel along with the uid. Each reply arrives as hex text. It is
 * turned into bytes, decrypted with that same key and parsed into a BaseBean, whose statusCode and
 * errno decide which view method runs. Replies and errors reach the view only while mRootVIew is
 * non-null, and each subscription is passed to addSubscription.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.PassWordBean
import com.rennovo.xyyd.bean.json.DeletePwdJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.PwdListJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.GetPwdListModel
import com.rennovo.xyyd.mvp.view.GetPwdListView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class GetPwdListPresenter : BasePresenter<GetPwdListView.View>(), GetPwdListView.Presenter {

    /**
     * Created on first use, so a presenter whose request methods are never called never builds a
     * GetPwdListModel.
     */
    val model: GetPwdListModel by lazy { GetPwdListModel() }

    override fun deletePasswordInAccessControl(uid: Int, mac_id: String, password_id: Int) {
        // Delegates to the four-argument overload with is_lora fixed at 0, so callers without that
        // flag get a DeletePwdJson whose last value is 0.
        deletePasswordInAccessControl(uid, mac_id, password_id, 0)
    }

    override fun getPwdList(uid: Int, mac_id: String, page: Int, pageSize: Int) {
        checkViewAttached()
        // The key is read once and captured by the reply lambda, so the reply is decrypted with
        // the same key that encrypted the request, even if the stored key changes while the call
        // is in flight.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // PwdListJson carries page and pageSize so that one page is asked for; the uid also goes
        // to the model as a separate argument beside the encrypted text.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(PwdListJson(uid, mac_id, page, pageSize)))
        val disposable = model.getPwdList(uid, data)
                .subscribe({
                    // run makes the view the receiver, so showPwdList, showError and lastLogin
                    // below are the view's methods; if the view is gone by the time the reply
                    // arrives, the reply is dropped unseen.
                    mRootVIew?.run {
                        // The reply body is hex text; hexStringToBytes turns it into the bytes
                        // that DesCbcUtil.decode takes.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty decrypted text skips parsing entirely and goes to lastLogin in
                        // the else branch.
                        if (!Util.isEmpty(jsStr)) {
                            // A non-empty reply that lacks the text statusCode calls lastLogin,
                            // and the parsing below still runs on the same text afterwards.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The anonymous TypeToken subclass keeps the full generic type, so
                            // Gson builds PassWordBean items inside BaseList instead of untyped
                            // maps.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<PassWordBean>>>(jsStr, object : TypeToken<BaseBean<BaseList<PassWordBean>>>() {}.type)
                            // Two checks decide the outcome. For example, statusCode 200 with
                            // errno equal to StatusCode.API_SUCCESS shows the page, and 200 with
                            // any other errno shows the server's errmsg. Any statusCode other than
                            // 200, such as 500, shows the fixed server-error text.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showPwdList(bean.data)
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
                    // Only a failure that carries a cause reaches the user, turned into text by
                    // throwException; a throwable whose cause is null shows nothing.
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // The disposable goes to addSubscription right after subscribing; the presenter keeps no
        // other handle to this request.
        addSubscription(disposable)
    }

    override fun deletePassword(uid: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Both trailing DeletePwdJson values are 0 here. deleteLimitPasswordInGateway fills the
        // fourth from isGateWay, and deletePasswordInAccessControl fills the fifth from is_lora.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeletePwdJson(uid, mac_id, password_id, 0, 0)))
        val disposable = model.deletePassword(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Success data is a list of LockInfo. deletePasswordFinish receives it
                            // together with the password_id from the request, since the parsed
                            // data holds only the list.
                            val bean = GsonUtils.fromJson<BaseBean<MutableList<LockInfo>>>(jsStr, object : TypeToken<BaseBean<MutableList<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    deletePasswordFinish(bean.data, password_id)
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

    override fun deletePasswordInAccessControl(uid: Int, mac_id: String, password_id: Int, is_lora: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // is_lora fills the last DeletePwdJson value while the fourth stays 0, and the request is
        // sent through a model call separate from deletePassword.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeletePwdJson(uid, mac_id, password_id, 0, is_lora)))
        val disposable = model.deletePasswordInAccessControl(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The data is parsed as a String but never passed on; on success the
                            // view only gets remoteCheck.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    remoteCheck()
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

    override fun deletePasswordInGateway(uid: Int, mac_id: String, password_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The fourth DeletePwdJson value is fixed at 1 here and the last at 0; on success the
        // server's String data goes to showSuccess.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeletePwdJson(uid, mac_id, password_id, 1, 0)))
        val disposable = model.deletePasswordInGateway(uid, data)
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

    override fun deleteLimitPasswordInGateway(uid: Int, mac_id: String, password_id: Int, isGateWay: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The request has the same shape as deletePasswordInGateway, except that the fourth value
        // comes from isGateWay and the request is sent through deleteLimitPasswordInGateway on the
        // model.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeletePwdJson(uid, mac_id, password_id, isGateWay, 0)))
        val disposable = model.deleteLimitPasswordInGateway(uid, data)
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
}
