/*
 * Loads the status of the user tied to one lock. The uid and lock id are put into
 * AbandonLock2Json, turned into JSON, DES-CBC encoded with the key stored under
 * UserPreference.DES_KEY and sent through MangerModel2. The hex reply is decoded with the same key
 * and parsed as BaseBean<ParentStatus>. Depending on the decoded content, the view then gets
 * showStatue, showError or lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.ParentStatus
import com.rennovo.xyyd.bean.json.AbandonLock2Json
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.MangerModel2
import com.rennovo.xyyd.mvp.view.ManagerView2
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class MangerPresenter2 : BasePresenter<ManagerView2.View>(), ManagerView2.Presenter {

    /**
     * Built on first access, so the model is created only when a request is made.
     */
    val model: MangerModel2 by lazy { MangerModel2() }

    override fun getUserInfoByLockId(uid: Int, lock_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws if the preference returns null; the same key value is captured for decoding
        // the reply, so request and response must use one key.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AbandonLock2Json(uid, lock_id)))
        val disposable = model.getUserInfoByLockId(uid, data)
                .subscribe({
                    // The view is read when the reply arrives; if it is null by then, the safe
                    // call skips all handling and the reply is dropped.
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<ParentStatus>>(jsStr, object : TypeToken<BaseBean<ParentStatus>>() {}.type)
                            // Success needs both checks: statusCode 200 and errno equal to
                            // StatusCode.API_SUCCESS. For example, statusCode 200 with another
                            // errno shows errmsg, while statusCode 500 shows the fixed
                            // server-error text.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showStatue(bean.data)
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
                        // A failure with no cause shows nothing to the user.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
