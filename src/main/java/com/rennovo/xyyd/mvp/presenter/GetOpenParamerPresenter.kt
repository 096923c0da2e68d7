/*
 * Handles lock-opening requests for a GetOpenParamerView: a plain open, a floor open and an
 * open-result notification. Each method JSON-encodes its arguments, encrypts them with DES-CBC
 * using the stored DES key and sends them through GetOpenParamerModel. The decrypted reply is
 * parsed into a BaseBean whose data type differs by call: OpenLockBean, String or Int. openLock's
 * reply supplies a history_id to the view through lockOpen, and openNotify accepts a history_id
 * along with status and battery values. Every reply goes through the same statusCode and errno
 * checks before any view callback runs.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.OpenLockBean
import com.rennovo.xyyd.bean.json.OpenLockFloorJson
import com.rennovo.xyyd.bean.json.OpenLockJson
import com.rennovo.xyyd.bean.json.OpenNotifyJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.GetOpenParamerModel
import com.rennovo.xyyd.mvp.view.GetOpenParamerView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class GetOpenParamerPresenter : BasePresenter<GetOpenParamerView.View>(), GetOpenParamerView.Presenter {

    /**
     * Initialised the first time one of the three request methods reads it.
     */
    val model: GetOpenParamerModel by lazy { GetOpenParamerModel() }

    /**
     * Requests the data needed to open a lock. On success, the view receives two fields taken from
     * the OpenLockBean rather than the whole bean.
     */
    override fun openLock(uid: Int, mac_id: String, manage_id: Int, isHasAdmi: Int, version: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OpenLockJson(uid, mac_id, manage_id, isHasAdmi, version)))
        val disposable = model.openLock(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Typed as OpenLockBean so that sendLockData and history_id can be
                            // read from data directly.
                            val bean = GsonUtils.fromJson<BaseBean<OpenLockBean>>(jsStr, object : TypeToken<BaseBean<OpenLockBean>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // Runs only when statusCode is 200 and errno equals
                                    // API_SUCCESS; both values come from the same parsed bean.
                                    lockOpen(bean.data.sendLockData, bean.data.history_id)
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
     * Same arguments as openLock plus a floor string, all packed into OpenLockFloorJson. The reply
     * carries no data the view uses.
     */
    override fun openLockFloor(uid: Int, mac_id: String, manage_id: Int, isHasAdmi: Int, version: String, floor: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OpenLockFloorJson(uid, mac_id, manage_id, isHasAdmi, version, floor)))
        val disposable = model.openLockFloor(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Parsed as BaseBean<String> only to reach statusCode, errno and
                            // errmsg; data is never read.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    openLockFloorSuccess()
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
     * Reports the result of an open attempt, with history_id, status and battery in the encrypted
     * body.
     */
    override fun openNotify(uid: Int, mac_id: String, history_id: Int, status: Int, battery: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OpenNotifyJson(uid, mac_id, history_id, status, battery)))
        val disposable = model.openNotify(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // Here data is read as an Int, so a response whose data is not numeric
                            // would fail in Gson before any view callback.
                            val bean = GsonUtils.fromJson<BaseBean<Int>>(jsStr, object : TypeToken<BaseBean<Int>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The integer from the server is passed to showOpenResult
                                    // unchanged.
                                    showOpenResult(bean.data)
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
                            // As elsewhere, only a wrapped cause is shown; an error with a null
                            // cause leaves the view without a message.
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
