/*
 * Reports a password action on a lock to the server. The four-argument passwordCallback forwards
 * with is_now set to 0, so both overloads build a PasswordNotifyJson and go through
 * PasswordCallbackModel.notifyPassword. The request is DES-CBC encoded with the key from
 * UserPreference.DES_KEY. The hex reply is decoded with the same key, and its String data goes to
 * showSuccess.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.PasswordNotifyJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.PasswordCallbackModel
import com.rennovo.xyyd.mvp.view.PasswordCallView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class PasswordCallbackPresenter : BasePresenter<PasswordCallView.View>(), PasswordCallView.Presenter {

    val model: PasswordCallbackModel by lazy { PasswordCallbackModel() }

    override fun passwordCallback(uid: Int, mac_id: String, password_id: Int, action: String) {
        // Callers that give no is_now send 0.
        passwordCallback(uid, mac_id, password_id, action, 0)
    }

    override fun passwordCallback(uid: Int, mac_id: String, password_id: Int, action: String, is_now: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws if the preference returns null; the same key value decodes the reply.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(PasswordNotifyJson(uid, mac_id, password_id, action, is_now)))
        val disposable = model.notifyPassword(uid, data)
                .subscribe({
                    // If the view is null when the reply arrives, it is dropped.
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                // Called when the decoded text lacks the "statusCode" substring;
                                // parsing below still runs.
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                // Example: statusCode 200 with errno API_SUCCESS shows data;
                                // statusCode 200 with another errno shows errmsg; other
                                // statusCodes show the fixed server-error text.
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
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
                        // Only a non-null cause is converted by throwException and shown.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
