/*
 * Runs four lock-sync requests for a SyncView.View: syncing managers, sending a sync notice,
 * syncing a password or card, and updating the admin. Every method follows the same steps: build a
 * JSON request, encrypt it with DesCbcUtil under the DES key from UserPreference, send uid and the
 * ciphertext through SyncModel, then decrypt the hex reply with that same key. The parsed BaseBean
 * is accepted only when statusCode is 200 and errno equals API_SUCCESS. On success the method
 * calls its own view callback. syncManager and updateAdmin send the same request type and parse
 * the same reply type, but report to different callbacks.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.LockIdJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.SyncPwdAndCardJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.SyncModel
import com.rennovo.xyyd.mvp.view.SyncView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class SyncPresenter : BasePresenter<SyncView.View>(), SyncView.Presenter {

    /**
     * Lazily built on the first request and shared by all four methods.
     */
    val model: SyncModel by lazy { SyncModel() }

    /**
     * lock_id is a String here and is sent as is inside LockIdJson.
     */
    override fun syncManager(uid: Int, lock_id: String) {
        checkViewAttached()
        // The key is captured so the reply lambda decrypts with the key used for encryption; the
        // !! throws before sending if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockIdJson(uid, lock_id)))
        val disposable = model.syncManager(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty decrypted reply calls lastLogin; a non-empty one without the
                        // text statusCode also calls lastLogin before parsing.
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The reply payload is a BaseData of LockInfo and is passed whole to
                            // sync.
                            val bean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(jsStr, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    sync(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                // Any statusCode other than 200 shows a fixed server-error text,
                                // not the server's errmsg.
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Errors reach the view only when the throwable has a cause;
                        // throwException turns that cause into text.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Sends the same LockIdJson as syncManager, but the reply is read as BaseBean<String> and its
     * data is ignored.
     */
    override fun syncNotify(uid: Int, lock_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockIdJson(uid, lock_id)))
        val disposable = model.syncNotify(uid, data)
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
                                    // Success carries no payload; the view is only told that the
                                    // notice went through.
                                    notifySuccess()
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
     * Unlike the other methods here, lock_id is an Int; type, pwd and isWifi are sent as given,
     * with no checks in this method.
     */
    override fun syncPwdAndCard(uid: Int, lock_id: Int, type: Int, pwd: Int, isWifi: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(SyncPwdAndCardJson(uid, lock_id, type, pwd, isWifi)))
        val disposable = model.syncPwdAndCard(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Only the status fields of the reply are used; the String payload is
                            // not read.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // This calls the no-argument sync, unlike syncManager, which
                                    // passes lock data.
                                    sync()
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
     * Sends the same request as syncManager and expects the same BaseData<LockInfo> reply, but
     * hands the result to update instead of sync.
     */
    override fun updateAdmin(uid: Int, lock_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockIdJson(uid, lock_id)))
        val disposable = model.updateAdmin(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty reply calls lastLogin, as in the other three methods.
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(jsStr, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    update(bean.data)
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
                        // A detached view or a cause-less error ends without any callback.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
