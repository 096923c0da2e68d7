/*
 * Sends three gateway sync requests for a GatewaySyncView: read time, sync time and get log. Each
 * one encrypts a FactJson(uid, mac_id) with DES-CBC, using the stored DES key, and passes it to
 * GatewaySyncModel. The hex reply is decrypted with the same key and parsed as BaseBean<String>.
 * All three methods end in remoteCheck() on success, so the view cannot tell which request
 * finished. Errors show errmsg or a fixed server-error text, and an empty body or one without a
 * statusCode triggers lastLogin().
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.FactJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.GatewaySyncModel
import com.rennovo.xyyd.mvp.view.GatewaySyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class GatewaySyncPresenter : BasePresenter<GatewaySyncView.View>(), GatewaySyncView.Presenter {

    /**
     * Created lazily on the first sync request and shared by all three methods.
     */
    val model: GatewaySyncModel by lazy { GatewaySyncModel() }

    /**
     * Asks the model to read the gateway's time. The returned data field is ignored; success is
     * signalled only through remoteCheck.
     */
    override fun gatewayReadTime(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // All three methods here send the same two fields, so only the model method chosen decides
        // which server action runs.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.gatewayReadTime(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        // A null view skips decoding entirely; otherwise the hex reply is
                        // decrypted with the key read at call time.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // lastLogin() runs for a body without statusCode, and execution still
                            // goes on to parse that body.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            // The order matters: statusCode must be 200 before errno is checked. A
                            // non-200 statusCode shows the fixed text even when errmsg is filled
                            // in.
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
                            // An empty decrypted body skips parsing and calls lastLogin() alone.
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Network or stream errors reach the view only when they wrap a cause; a
                        // bare throwable produces no message.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Pushes a time sync to the gateway; this differs from gatewayReadTime only in the model call.
     */
    override fun gatewaySyncTime(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.gatewaySyncTime(uid, data)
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

    /**
     * Requests the gateway's log through the model; the log content in data is not passed to the
     * view.
     */
    override fun gatewayGetLog(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.gatewayGetLog(uid, data)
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
