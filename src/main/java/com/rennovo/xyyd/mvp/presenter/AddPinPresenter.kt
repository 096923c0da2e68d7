/*
 * Adds a PIN credential through three server routes chosen by the caller: addPwd, addPwdInGateway
 * and addPwdInAccessControl. Each builds an AddPwdJson, DES-encodes it with the stored key, and
 * decodes the hex reply with the same key before parsing. The routes differ in the isGateWay and
 * is_lora values they send and in the view callback on success. addPwd passes lock data on, the
 * gateway route shows the returned message, and the access-control route calls remoteCheck. Empty
 * or status-less replies ask for a new login; other failures show an error.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.AddPwdJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.AddPinModel
import com.rennovo.xyyd.mvp.view.AddPinView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class AddPinPresenter : BasePresenter<AddPinView.View>(), AddPinView.Presenter {

    val model: AddPinModel by lazy { AddPinModel() }

    override fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int) {
        // The seven-argument overload fixes is_lora at 0 and reuses the full access-control call.
        addPwdInAccessControl(uid, mac_id, start_time, end_time, password, note, isGateWay, 0)
    }

    override fun addPwd(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // is_lora is always 0 here, while isGateWay comes from the caller and is also handed back
        // to the view on success.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPwdJson(uid, mac_id, start_time, end_time, password, note, isGateWay, 0)))
        val disposable = model.addPwd(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        // The key read before the call decodes the reply after ByteTool turns the
                        // hex string into bytes.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A body without statusCode calls lastLogin and still falls through to
                            // the parse below.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(jsStr, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The view gets the reply's sendLockData and card_id plus the
                                    // caller's isGateWay. For example, isGateWay 0 from the caller
                                    // is sent in the JSON and passed back unchanged.
                                    addPwd(bean.data.sendLockData, bean.data.card_id, isGateWay)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            // Empty decoded text skips parsing and only calls lastLogin.
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Only errors carrying a cause are shown, after mapping through
                        // throwException.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    override fun addPwdInGateway(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The gateway route always sends isGateWay 1 and is_lora 0, so it takes no flag from the
        // caller.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPwdJson(uid, mac_id, start_time, end_time, password, note, 1, 0)))
        val disposable = model.addPwdInGateway(uid, data)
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
                                    // Here the data field is a plain string and is shown as the
                                    // success message.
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

    override fun addPwdInAccessControl(uid: Int, mac_id: String, start_time: Int, end_time: Int, password: String, note: String, isGateWay: Int, is_lora: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Both flags come from the caller; through the seven-argument overload, is_lora is 0.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddPwdJson(uid, mac_id, start_time, end_time, password, note, isGateWay, is_lora)))
        val disposable = model.addPwdInAccessControl(uid, data)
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
                                    // The reply's data is parsed but not used; success only
                                    // triggers remoteCheck on the view.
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
}
