/*
 * Backs a lock settings screen with server calls for changing the update flag, resetting the lock
 * and confirming the reset, syncing and reading lock time, and the lora variants for reading and
 * syncing time. Each call builds a small request object (LockUpdateJson, FactJson or OnlyUidJson),
 * encrypts its JSON with the stored DES key, posts it through LockSettingModel and decrypts the
 * hex reply with the same key. The parsed BaseBean's statusCode and errno then choose a view
 * callback, the server's errmsg, a fixed server-error text or lastLogin. Several view callbacks
 * share names with methods here but take the parsed data, so inside run they resolve to the view.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.FactJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.LockUpdateJson
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.LockSettingModel
import com.rennovo.xyyd.mvp.view.LockSettingView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class LockSettingPresenter : BasePresenter<LockSettingView.View>(), LockSettingView.Presenter {

    /**
     * Created on first use, so the LockSettingModel exists only once a request method runs.
     */
    val model: LockSettingModel by lazy { LockSettingModel() }

    override fun update(uid: Int, lock_id: Int, is_update: Int) {
        // checkViewAttached runs before the key is read or anything is sent.
        checkViewAttached()
        // The key is read once and captured by the reply lambda, so the reply is decrypted with
        // the key that encrypted the request.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // is_update is passed through unchanged, and the model method called is updateLock, not
        // update.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockUpdateJson(uid, lock_id, is_update)))
        val disposable = model.updateLock(uid, data)
                .subscribe({
                    // With run, the view is the receiver; if the view has detached before the
                    // reply arrives, nothing below runs.
                    mRootVIew?.run {
                        // The reply is hex text, converted to bytes before decryption.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A reply without the statusCode text calls lastLogin and is still
                            // parsed afterwards.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The String data is parsed but unused; success only calls
                            // setUpdateSuccess.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            // statusCode 200 with errno API_SUCCESS counts as success, and 200
                            // with another errno shows errmsg. Any other statusCode, such as 500,
                            // shows the fixed server-error text.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    setUpdateSuccess()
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
                        // Only a throwable with a non-null cause is shown, through throwException.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // The disposable is handed to addSubscription; no other reference to the request is kept.
        addSubscription(disposable)
    }

    override fun resetLock(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // FactJson carries only uid and mac_id. resetCallback, syncTime, getTimeLora and
        // syncTimeLora send the same object to different model calls.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.resetLock(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Success data for a reset is a list of LockInfo.
                            val bean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(jsStr, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // With the view as receiver and a List<LockInfo> argument,
                                    // this resolves to the view's resetLock callback, not to this
                                    // two-argument method, so it does not recurse.
                                    resetLock(bean.data)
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

    override fun resetCallback(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.resetCallback(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The data is parsed as a String but ignored; success only calls
                            // resetSucceed.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    resetSucceed()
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

    override fun syncTime(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.syncTime(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Success data here is a single LockInfo.
                            val bean = GsonUtils.fromJson<BaseBean<LockInfo>>(jsStr, object : TypeToken<BaseBean<LockInfo>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The LockInfo argument makes this the view's syncTime, not
                                    // the presenter's syncTime(uid, mac_id).
                                    syncTime(bean.data)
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

    override fun getLockTime(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Unlike the other calls here, only the uid is sent, with no mac_id.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        val disposable = model.getLockTime(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<LockInfo>>(jsStr, object : TypeToken<BaseBean<LockInfo>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The LockInfo from the reply goes to the view's getTime.
                                    getTime(bean.data)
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

    override fun getTimeLora(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.getTimeLora(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The String data is passed to showDataTime as received, without any
                            // parsing here.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showDataTime(bean.data)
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

    override fun syncTimeLora(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The request is the same FactJson as syncTime, but it goes through syncTimeLora, and its
        // reply is parsed as a String rather than a LockInfo.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.syncTimeLora(uid, data)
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
                                    // On success the server's String data goes to showSuccess.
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
