/*
 * Fetches the ladder list for one lock. The uid and lock_id go into AbandonLock2Json, which is
 * encrypted with the stored DES key and posted through LadderModel. The hex reply is decrypted
 * with the same key and parsed into a list of LadderBean for showLadderList, or it becomes an
 * error message or a lastLogin call.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.LadderBean
import com.rennovo.xyyd.bean.json.AbandonLock2Json
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.LadderModel
import com.rennovo.xyyd.mvp.view.LadderView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class LadderPresenter : BasePresenter<LadderView.View>(), LadderView.Presenter {

    val model: LadderModel by lazy { LadderModel() }

    override fun getLadderList(uid: Int, lock_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // AbandonLock2Json is used here only as the carrier for uid and lock_id.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AbandonLock2Json(uid, lock_id)))
        val disposable = model.getLadderList(uid, data)
                .subscribe({
                    // The view is the receiver for the callbacks below; if it has detached, the
                    // reply is dropped.
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // Text without statusCode triggers lastLogin, yet parsing continues
                            // below on the same text.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // The TypeToken keeps List<LadderBean> so that Gson builds LadderBean
                            // objects rather than maps.
                            val bean = GsonUtils.fromJson<BaseBean<List<LadderBean>>>(jsStr, object : TypeToken<BaseBean<List<LadderBean>>>() {}.type)
                            // statusCode 200 with errno API_SUCCESS shows the list, and 200 with
                            // another errno shows errmsg. Any other statusCode shows the fixed
                            // server-error text.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showLadderList(bean.data)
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
                        // Only a throwable with a non-null cause produces a message.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
