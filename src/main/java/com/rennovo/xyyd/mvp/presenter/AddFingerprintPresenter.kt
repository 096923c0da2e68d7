/*
 * Handles the fingerprint credential calls: adding a fingerprint, reporting a step back, and
 * decoding a lock's callback string. All three go through one private request helper. It
 * DES-encodes the JSON body, calls a model method, decodes the hex reply and parses it as a
 * BaseBean of the caller's type. Only on API success does the helper run the caller's block on the
 * attached view.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.AddCredentialJson
import com.rennovo.xyyd.bean.json.DecryptFaceStrJson
import com.rennovo.xyyd.bean.json.FingerCallBackJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.AddFingerprintModel
import com.rennovo.xyyd.mvp.view.AddFingerprintView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.Observable

class AddFingerprintPresenter : BasePresenter<AddFingerprintView.View>(), AddFingerprintView.Presenter {

    val model: AddFingerprintModel by lazy { AddFingerprintModel() }

    override fun addFingerprint(uid: Int, mac_id: String, start_time: Int, end_time: Int, manage_id: Int, note: String) {
        // The block runs with the view as receiver, so addFingerprint here is the view's method,
        // fed the reply's sendLockData and card_id.
        request<BaseData<LockInfo>>(uid, AddCredentialJson(uid, mac_id, manage_id, start_time, end_time, note), model::addFingerprint) { addFingerprint(it.sendLockData, it.card_id) }
    }

    override fun addFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int) {
        request<String>(uid, FingerCallBackJson(uid, fingerprint_id, action, step), model::fingerCallBack) { showSuccess(it) }
    }

    override fun getLockCallbackInfo(uid: Int, mac_id: String, str: String) {
        request<String>(uid, DecryptFaceStrJson(uid, mac_id, str), model::getLockCallbackInfo) { dealCallbackInfo(it) }
    }

    /**
     * Posts [json] through [call] in DES text and hands the reply's data to [done]; a refusal shows its
     * message, a reply without a status code asks for a new login.
     */
    private inline fun <reified T> request(uid: Int, json: Any, call: (Int, String) -> Observable<String>, crossinline done: AddFingerprintView.View.(T) -> Unit) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))
        // call is a model method reference taking the user id and the encoded body and returning
        // the raw hex reply.
        addSubscription(call(uid, data).subscribe({
            mRootVIew?.run {
                val text = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++$text")
                if (!Util.isEmpty(text)) {
                    // A body without statusCode calls lastLogin and still falls through to the
                    // parse below.
                    if (!text.contains("statusCode")) {
                        lastLogin()
                    }
                    // T must be reified, which forces inline, so that the TypeToken keeps the real
                    // BaseBean<T> type; with an erased T, Gson would build maps instead of the
                    // requested class. done is crossinline because it runs inside the subscribe
                    // lambda.
                    val bean = GsonUtils.fromJson<BaseBean<T>>(text, object : TypeToken<BaseBean<T>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            done(bean.data)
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
        }, { error ->
            mRootVIew?.run { error.cause?.let { showError(throwException(it)) } }
        }))
    }
}
