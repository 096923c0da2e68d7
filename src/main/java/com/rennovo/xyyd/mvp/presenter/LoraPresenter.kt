/*
 * Runs the gateway requests for LoraView.View: fetching one gateway, adding one, paging the list,
 * and two kinds of removal. Each method follows the same path. It reads DES_KEY from
 * UserPreference, turns a small JSON object into text with GsonUtils, encodes it with DesCbcUtil,
 * and passes uid plus that text to the matching LoraModel call. The reply arrives as text, is
 * turned into bytes by ByteTool.hexStringToBytes and decoded with the same key. It is then parsed
 * into a BaseBean with the data type each view callback needs. The view is read again when the
 * reply arrives, so a reply that comes back while mRootVIew is null is dropped.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.GateBean
import com.rennovo.xyyd.bean.json.AddGatewayJson
import com.rennovo.xyyd.bean.json.GatewayJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.LoraModel
import com.rennovo.xyyd.mvp.view.LoraView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class LoraPresenter : BasePresenter<LoraView.View>(), LoraView.Presenter {

    /**
     * Kotlin's default lazy builds the model once, on first access, and every method here reuses
     * it.
     */
    val model: LoraModel by lazy { LoraModel() }

    /**
     * Sends GatewayJson(uid, id) and passes the GateBean from a successful reply to showInfo.
     */
    override fun gatewayInfo(uid: Int, id: Int) {
        checkViewAttached()
        // The key is read once and captured by the reply lambda, so the reply is decoded with the
        // key used to encode the request even if the stored key changes meanwhile. The !! below
        // throws before any request if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayJson(uid, id)))
        val disposable = model.gatewayInfo(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        // it is the text emitted by the model; it is converted to bytes and
                        // decoded before any check is made on it.
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // If Util.isEmpty reports the decoded text empty, the else branch calls
                        // lastLogin and nothing is parsed.
                        if (!Util.isEmpty(jsStr)) {
                            // This is a plain substring check: decoded text without the word
                            // statusCode anywhere calls lastLogin, and the code then still goes on
                            // to parse it below.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The anonymous TypeToken keeps BaseBean<GateBean> at run time, which
                            // Gson needs to build a GateBean rather than a generic map.
                            val bean = GsonUtils.fromJson<BaseBean<GateBean>>(jsStr, object : TypeToken<BaseBean<GateBean>>() {}.type)
                            // Two levels of result: statusCode 200 means the envelope is usable,
                            // and errno then separates success from refusal. For example, 200 with
                            // an errno other than API_SUCCESS shows the server's errmsg, while 500
                            // shows the fixed server-error text.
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
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Only a throwable that has a cause produces a message, and it is the
                        // cause, not the throwable, that goes to throwException. A throwable
                        // without a cause leaves the view unchanged.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // The disposable returned by subscribe is handed to addSubscription from BasePresenter.
        addSubscription(disposable)
    }

    /**
     * Sends all six arguments together as AddGatewayJson; on success the reply's String data goes
     * to showSuccess.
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
                            // The data is read as a String here, so this endpoint's success
                            // payload reaches the view as text, not as a GateBean.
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
     * page and pageSize go into PageJson unchanged; nothing here checks their range.
     */
    override fun gatewayList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        val disposable = model.gatewayList(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The nested TypeToken keeps BaseBean<BaseList<GateBean>> intact, so
                            // Gson builds GateBean items inside the list.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<GateBean>>>(jsStr, object : TypeToken<BaseBean<BaseList<GateBean>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showGateList(bean.data)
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
     * Sends GatewayJson(uid, gateway_id), the same body type gatewayInfo builds, through
     * model.deleteLock; success goes to showSuccess.
     */
    override fun deleteLock(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayJson(uid, gateway_id)))
        val disposable = model.deleteLock(uid, data)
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
     * Uses the same request body as deleteLock but goes through model.deleteLock2. On success it
     * calls deleteSuccess with the reply data rather than showSuccess, so the view receives the
     * two removals through different callbacks.
     */
    override fun deleteLock2(uid: Int, gateway_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(GatewayJson(uid, gateway_id)))
        val disposable = model.deleteLock2(uid, data)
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
                                    deleteSuccess(bean.data)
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
