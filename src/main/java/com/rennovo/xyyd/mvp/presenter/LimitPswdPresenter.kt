/*
 * Requests a limited password for one lock. The type, note and start and end times travel with uid
 * and lock_id in LimitPswdJson, which is encrypted with the stored DES key and posted through
 * LimitPswdModel. The decrypted reply's String data goes to showPswd when both statusCode and
 * errno signal success; otherwise the user sees an error or lastLogin runs.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.LimitPswdJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.LimitPswdModel
import com.rennovo.xyyd.mvp.view.LimitPswdView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class LimitPswdPresenter : BasePresenter<LimitPswdView.View>(), LimitPswdView.Presenter {

    val model: LimitPswdModel by lazy { LimitPswdModel() }

    override fun getLimitePswd(uid: Int, lock_id: Int, type: Int, note: String, start_time: String, end_time: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // start_time and end_time are sent as the strings the caller passes; this presenter
        // neither parses them nor checks their range.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(LimitPswdJson(uid, lock_id, type, note, start_time, end_time)))
        val disposable = model.getLimitePswd(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty decrypted reply leads to lastLogin, not to showError.
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                // For example, statusCode 200 with errno API_SUCCESS shows the
                                // password, and 200 with another errno shows errmsg. A statusCode
                                // of 500 shows the fixed server-error text.
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showPswd(bean.data)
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
                        // A failure without a cause is not shown to the user.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
