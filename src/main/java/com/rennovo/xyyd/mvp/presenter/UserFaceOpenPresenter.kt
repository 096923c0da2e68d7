/*
 * Opens a lock by face. The photo file is read whole and Base64-encoded with no line breaks. It is
 * packed with uid, mac_id and manage_id into OpenLockAndFaceJson and DES-CBC encrypted with the
 * key kept under DES_KEY before UserFaceOpenModel sends it. The hex reply is decoded to bytes,
 * decrypted with the same key and parsed as a BaseBean holding an OpenLockBean. On statusCode 200
 * with errno API_SUCCESS, the view gets lockOpen with the bean's sendLockData and history_id.
 * Other replies end in showError or lastLogin, and nothing happens when no view is attached.
 */
package com.rennovo.xyyd.mvp.presenter

import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.OpenLockBean
import com.rennovo.xyyd.bean.json.OpenLockAndFaceJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.UserFaceOpenModel
import com.rennovo.xyyd.mvp.view.UserFaceOpenView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import java.io.File

class UserFaceOpenPresenter : BasePresenter<UserFaceOpenView.View>(), UserFaceOpenView.Presenter {

    val model: UserFaceOpenModel by lazy { UserFaceOpenModel() }

    override fun getOpenLockAndFace(uid: Int, mac_id: String, manage_id: Int, file: File) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val img = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        // key!! throws when the stored key is null, so no request is made in that case.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(OpenLockAndFaceJson(uid, mac_id, manage_id, img)))
        val disposable = model.getOpenLockAndFace(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A reply lacking a statusCode field is read as a lost session and
                            // calls lastLogin.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<OpenLockBean>>(jsStr, object : TypeToken<BaseBean<OpenLockBean>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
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
                        // Errors with no cause reach no view. The others are turned into a message
                        // by throwException.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
