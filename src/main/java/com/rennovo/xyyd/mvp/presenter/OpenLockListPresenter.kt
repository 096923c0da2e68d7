/*
 * Reads lock open history in three ways through OpenLockListModel: a paged list for one lock, an
 * open log looked up by mac_id, and a sync that sends a value for a mac_id. Each call encodes its
 * request JSON with DES-CBC using the key from UserPreference.DES_KEY and decodes the hex reply
 * with that key before parsing. getOpenLog and syncOpenLog parse the same
 * BaseBean<List<LockInfo>>, and both report through getInfo, so the view receives both results
 * through one callback.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.OpenLockHistory
import com.rennovo.xyyd.bean.json.DecryptFaceStrJson
import com.rennovo.xyyd.bean.json.FactJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.LockPageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.OpenLockListModel
import com.rennovo.xyyd.mvp.view.OpenLockListView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class OpenLockListPresenter : BasePresenter<OpenLockListView.View>(), OpenLockListView.Presenter {

    /**
     * Created on the first request.
     */
    val model: OpenLockListModel by lazy { OpenLockListModel() }

    override fun getOpenLockList(uid: Int, lock_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // LockPageJson carries uid, lock_id, page and pageSize; page values are passed through
        // unchanged.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockPageJson(uid, lock_id, page, pageSize)))
        val disposable = model.getOpenLockList(uid, data)
                .subscribe({
                    // If the view is gone when the reply arrives, nothing is shown.
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The TypeToken keeps the nested generic type so Gson can build
                            // BaseList<OpenLockHistory>.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<OpenLockHistory>>>(jsStr, object : TypeToken<BaseBean<BaseList<OpenLockHistory>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showOpenLockList(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            // An empty decoded body calls lastLogin.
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

    override fun getOpenLog(uid: Int, mac_id: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // FactJson carries the uid and the lock's mac_id.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.getOpenLog(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                // A missing "statusCode" substring calls lastLogin, and parsing
                                // below still runs.
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(jsStr, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The first getInfo argument is derived from the list: an
                                    // empty list gives getInfo(2, []), and a list of three
                                    // LockInfo entries gives getInfo(1, list).
                                    getInfo(if (bean.data.isEmpty()) 2 else 1, bean.data)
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
                            // Failures without a cause are not reported.
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    override fun syncOpenLog(uid: Int, mac_id: String, value: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // DecryptFaceStrJson carries the uid, mac_id and the value to sync.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DecryptFaceStrJson(uid, mac_id, value)))
        val disposable = model.syncOpenLog(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(jsStr, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // The same mapping applies as in getOpenLog: 2 for an empty
                                    // list, 1 otherwise.
                                    getInfo(if (bean.data.isEmpty()) 2 else 1, bean.data)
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
        // The disposable is handed to addSubscription from BasePresenter.
        addSubscription(disposable)
    }
}
