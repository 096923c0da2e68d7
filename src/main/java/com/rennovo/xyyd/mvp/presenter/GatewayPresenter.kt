/*
 * Drives the gateway server calls for a GatewayView. Each method builds a JSON request object from
 * its arguments and encrypts it with DES-CBC, using the key stored under UserPreference.DES_KEY.
 * It hands that ciphertext, with the uid, to the matching GatewayModel call. The reply arrives as
 * a hex string; it is turned into bytes, decrypted with the same key and parsed into a BaseBean,
 * whose statusCode and errno choose the view callback. Every method runs the same steps in the
 * same order: checkViewAttached, read the key, encrypt, subscribe, then addSubscription. The
 * lazily built model and the base class's mRootVIew are the only state the methods share.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.AddGatewayJson
import com.rennovo.xyyd.bean.json.GatewayJson
import com.rennovo.xyyd.bean.json.GatewayLockJson
import com.rennovo.xyyd.bean.json.LockMacJson
import com.rennovo.xyyd.bean.json.RemoteJson
import com.rennovo.xyyd.bean.json.UpdateGatewayJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.GatewayModel
import com.rennovo.xyyd.mvp.view.GatewayView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class GatewayPresenter : BasePresenter<GatewayView.View>(), GatewayView.Presenter {

    /**
     * Built on first access, so no GatewayModel exists until the first request method runs.
     */
    val model: GatewayModel by lazy { GatewayModel() }

    /**
     * Fetches one gateway's details and passes the parsed GateBean to showInfo; every other method
     * here reuses this same request and response handling.
     */
    override fun gatewayInfo(uid: Int, id: Int) {
        checkViewAttached()
        // The key is read again on every call rather than cached, so each request uses whatever
        // key is stored at that moment. If getString returns null, the !! below throws before any
        // request is made.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // After this !! check Kotlin smart-casts key to a non-null String, which is why the decode
        // call in the callback can pass key without another check.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayJson(uid, id)))
        // The uid goes to the model in plain form next to the encrypted body; only the JSON object
        // is encrypted.
        val disposable = model.gatewayInfo(uid, data)
                .subscribe({
                    // If mRootVIew is null when the reply arrives, the whole block is skipped, so
                    // the response is neither decrypted nor shown.
                    mRootVIew?.run {
                        // The reply must be the hex form of DES-CBC ciphertext made with the same
                        // key; the request was encrypted with that key too.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A decrypted body without the text statusCode calls lastLogin(). The
                            // method does not return here, so the parse below still runs on that
                            // body.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The anonymous TypeToken subclass keeps the generic argument GateBean
                            // at runtime, so Gson can fill data with a GateBean rather than a
                            // generic map.
                            val bean = GsonUtils.fromJson<BaseBean<GateBean>>(jsStr, object : TypeToken<BaseBean<GateBean>>() {}.type)
                            // Two levels decide the outcome. For example, statusCode 200 with
                            // errno equal to API_SUCCESS reaches showInfo; statusCode 200 with any
                            // other errno shows errmsg; any other statusCode, such as 500, shows
                            // the fixed server-error text below.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showInfo(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            // An empty decrypted body is handled like a missing statusCode:
                            // lastLogin() is called and nothing is parsed.
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // The view shows only the cause of the throwable; a failure whose cause is
                        // null reaches no view callback at all.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // The subscription is handed to the base presenter, which holds on to the disposable.
        addSubscription(disposable)
    }

    /**
     * Registers a new gateway. The six arguments go into AddGatewayJson in the same order, and the
     * server's data string is passed straight to showSuccess.
     */
    override fun addGateway(uid: Int, id: Int, bluetooth: String, note: String, mac_id: String, cover: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddGatewayJson(uid, id, bluetooth, note, mac_id, cover)))
        val disposable = model.addGateway(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Here data is read as a String, so the response must carry a string
                            // or null in that field for Gson to parse it.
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
     * Sends a version for the gateway. Success carries no payload to the view; only
     * upgradeSetSuccess is called.
     */
    override fun updateGateway(uid: Int, id: Int, version: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(UpdateGatewayJson(uid, id, version)))
        val disposable = model.updateGateway(uid, data)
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
                                    upgradeSetSuccess()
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
     * Links a lock, identified by mac_id, to gateway id; the reply string goes to showSuccess, as
     * in addGateway.
     */
    override fun bindLock(uid: Int, id: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayLockJson(uid, id, mac_id)))
        val disposable = model.bindLock(uid, data)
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

    /**
     * This overload forwards with isWifi set to 0, so callers that leave out the flag get the same
     * request as an explicit 0.
     */
    override fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String) {
        remoteByGateway(uid, lock_id, mac_id, 0)
    }

    override fun remoteByGateway(uid: Int, lock_id: Int, mac_id: String, isWifi: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Unlike remoteByLora, isWifi is included in the encrypted RemoteJson body as well as in
        // the success callback.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(RemoteJson(uid, lock_id, mac_id, isWifi)))
        val disposable = model.remoteByGateway(uid, data)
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
                                    // The same isWifi value the caller passed is given back to the
                                    // view, so the view can tell which kind of remote request
                                    // succeeded.
                                    showRemoteSuccess(isWifi)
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
     * isWifi is not sent to the server. LockMacJson carries only uid, lock_id and mac_id, and
     * isWifi is used only in showRemoteSuccess.
     */
    override fun remoteByLora(uid: Int, lock_id: Int, mac_id: String, isWifi: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockMacJson(uid, lock_id, mac_id)))
        val disposable = model.remoteByLora(uid, data)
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
                                    showRemoteSuccess(isWifi)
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
     * Uses the same LockMacJson body as remoteByLora, but on success calls the showRemoteSuccess
     * overload that takes no arguments.
     */
    override fun updateQuantity(uid: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockMacJson(uid, lock_id, mac_id)))
        val disposable = model.updateQuantity(uid, data)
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
                                    showRemoteSuccess()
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
     * Sends the same lock and mac body to a different model endpoint; the returned data string
     * goes to showSuccess.
     */
    override fun loraUpdateLog(uid: Int, lock_id: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockMacJson(uid, lock_id, mac_id)))
        val disposable = model.loraUpdateLog(uid, data)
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
