/*
 * Sets a coercion flag and deletes a history entry on the server for a RecordView.View. Each
 * method builds a JSON request object, encrypts it with DesCbcUtil under the DES key from
 * UserPreference, and sends uid with the ciphertext through RecordModel. The hex reply is
 * decrypted with the same key and read as BaseBean<String>; statusCode 200 together with errno
 * API_SUCCESS counts as success. The caller's list position is never sent to the server; it is
 * only passed back to the view on success.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.CoercionJson
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.RecordModel
import com.rennovo.xyyd.mvp.view.RecordView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class RecordPresenter : BasePresenter<RecordView.View>(), RecordView.Presenter {

    /**
     * Created lazily on first use and shared by both request methods.
     */
    val model: RecordModel by lazy { RecordModel() }

    /**
     * All four credential ids and is_coercion go into one CoercionJson; position stays local and
     * is only used by the success callback.
     */
    override fun setCoercionStatus(uid: Int, fingerprint_id: Int, password_id: Int, palm_id: Int, card_id: Int, is_coercion: Int, position: Int) {
        checkViewAttached()
        // The key is captured once so the reply is decrypted with the key that encrypted the
        // request; the !! throws before sending if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(CoercionJson(uid, fingerprint_id, password_id, palm_id, card_id, is_coercion)))
        val disposable = model.setCoercionStatus(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        // An empty decrypted reply calls lastLogin; a non-empty one without the
                        // text statusCode also calls lastLogin before parsing.
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            // statusCode 200 plus errno API_SUCCESS means success, an errno
                            // mismatch shows the server's errmsg, and any other statusCode shows a
                            // fixed server-error text.
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // position comes back unchanged; for example, a request made
                                    // for row 3 ends in setCoercionStatusSuccess(3).
                                    setCoercionStatusSuccess(position)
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
                        // Only throwables with a cause produce a message through throwException; a
                        // cause-less error is dropped without feedback.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        // The disposable is registered after subscribe returns, so the request is already running
        // when it is added.
        addSubscription(disposable)
    }

    /**
     * history_id travels inside DeleteCardJson; position is again only echoed to deleteSuccess, so
     * the caller must keep it valid for its list until the reply arrives.
     */
    override fun deleteHistory(uid: Int, history_id: Int, position: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, history_id)))
        val disposable = model.deleteHistory(uid, data)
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
                                    deleteSuccess(position)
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
