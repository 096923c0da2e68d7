/*
 * Sends an add-user request DES-encoded with the stored key, carrying a mobile number, time
 * window, face flag and lock id. It then decodes and checks the reply before telling the attached
 * view. Success shows the returned string, a refusal shows errmsg, and any other status shows a
 * fixed server-error text. Empty or status-less text calls lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.AddUserJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.AddUserModel
import com.rennovo.xyyd.mvp.view.AddUserView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class AddUserPresenter : BasePresenter<AddUserView.View>(), AddUserView.Presenter {

    val model: AddUserModel by lazy { AddUserModel() }

    override fun addUser(uid: Int, mobile: String, start_time: String, end_time: String, is_face: Int, lock_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // start_time and end_time are strings here and are passed to AddUserJson as given, with no
        // conversion.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddUserJson(uid, mobile, start_time, end_time, is_face, lock_id)))
        val disposable = model.addUser(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A missing statusCode calls lastLogin, but the text is still parsed,
                            // so showError or showSuccess can follow.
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
                        // Errors without a cause are ignored; those with one are mapped by
                        // throwException.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
