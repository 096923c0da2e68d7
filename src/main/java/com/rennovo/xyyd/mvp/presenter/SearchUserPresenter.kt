/*
 * Fetches a page of users for a lock and removes a manager, reporting the results to a
 * SearchUserView.View. Each method puts its arguments in a JSON request object, encrypts it with
 * DesCbcUtil under the DES key read from UserPreference, and sends uid plus the ciphertext through
 * SearchUserModel. The hex reply is decrypted with that same key and parsed into a BaseBean;
 * statusCode 200 with errno API_SUCCESS leads to the success callback. Every other outcome leads
 * to showError or lastLogin. Both methods require an attached view and hand their disposable to
 * addSubscription.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.UserBean
import com.rennovo.xyyd.bean.json.DeleteDeviceJson
import com.rennovo.xyyd.bean.json.SearchUserJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.SearchUserModel
import com.rennovo.xyyd.mvp.view.SearchUserView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class SearchUserPresenter : BasePresenter<SearchUserView.View>(), SearchUserView.Presenter {

    /**
     * Lazily created on first request and reused by both methods.
     */
    val model: SearchUserModel by lazy { SearchUserModel() }

    /**
     * page and pageSize go into SearchUserJson unchanged; the presenter keeps no paging state, so
     * the caller tracks which page to ask for next.
     */
    override fun searchUserData(uid: Int, lock_id: Int, is_admin: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // The key is captured for this call and reused for decryption; the !! throws before
        // sending if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(SearchUserJson(uid, lock_id, is_admin, page, pageSize)))
        val disposable = model.searchUserData(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty decrypted reply calls lastLogin; a non-empty reply lacking the
                        // text statusCode also calls lastLogin before it is parsed.
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The payload is a BaseList of UserBean and is passed to showUserList
                            // as one object.
                            val bean = GsonUtils.fromJson<BaseBean<BaseList<UserBean>>>(jsStr, object : TypeToken<BaseBean<BaseList<UserBean>>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showUserList(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                // Any statusCode other than 200 shows a fixed server-error text
                                // rather than the server's errmsg.
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Only errors with a cause reach the view, converted to text by
                        // throwException.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * manage_id arrives as a String but is parsed with toInt before any request; a non-numeric
     * value throws NumberFormatException in the caller, and nothing is sent.
     */
    override fun deleteManager(uid: Int, manage_id: String, lock_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // DeleteDeviceJson takes lock_id before the manager id, the reverse of this method's
        // parameter order.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteDeviceJson(uid, lock_id, manage_id.toInt())))
        val disposable = model.deleteManager(uid, data)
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
                                    // The server's data string is passed to showSuccess as it is.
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
                        // A cause-less error or a detached view ends without feedback.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
