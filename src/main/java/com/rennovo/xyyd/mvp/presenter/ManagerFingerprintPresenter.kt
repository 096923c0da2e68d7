/*
 * Drives fingerprint listing and removal for ManagerFingerprintView.View. Each public method only
 * chooses a JSON body, a ManagerFingerprintModel call and a view callback, then hands them to
 * request. request does the encoding, the call, the decoding and the status checks in one place.
 * The reply data type differs per call: a BaseList of FingerPrintInfo, a List of LockInfo, or a
 * String.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.FingerPrintInfo
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.FingerCallBackJson
import com.rennovo.xyyd.bean.json.FingerprintIdJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.ManagePageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.ManagerFingerprintModel
import com.rennovo.xyyd.mvp.view.ManagerFingerprintView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.Observable

class ManagerFingerprintPresenter : BasePresenter<ManagerFingerprintView.View>(), ManagerFingerprintView.Presenter {

    val model: ManagerFingerprintModel by lazy { ManagerFingerprintModel() }

    override fun getFingerprintList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        // T is BaseList<FingerPrintInfo>; model::getFingerprintList is passed as a function
        // reference of type (Int, String) -> Observable<String>.
        request<BaseList<FingerPrintInfo>>(uid, ManagePageJson(uid, manage_id, page, pageSize), model::getFingerprintList) { showFingerprintList(it) }
    }

    override fun deleteFingerprint(uid: Int, fingerprint_id: Int) {
        // The lambda calls the view's deleteFingerprint with the LockInfo list from the reply and
        // the fingerprint_id captured from this call's arguments.
        request<List<LockInfo>>(uid, FingerprintIdJson(uid, fingerprint_id), model::deleteFingerprint) { deleteFingerprint(it, fingerprint_id) }
    }

    override fun deleteRemoteFinger(uid: Int, id: Int) {
        request<String>(uid, DeleteCardJson(uid, id), model::deleteRemoteFinger) { deleteSuccess() }
    }

    override fun deleteRemoteFingerGateway(uid: Int, fingerprint_id: Int) {
        // Success calls remoteCheck and ignores the String data.
        request<String>(uid, FingerprintIdJson(uid, fingerprint_id), model::deleteRemoteFingerGateway) { remoteCheck() }
    }

    override fun removeFingerCallBack(uid: Int, fingerprint_id: String, action: String, step: Int) {
        // fingerprint_id is a String here, unlike the Int in deleteFingerprint, and goes with
        // action and step into FingerCallBackJson for model.fingerCallBack.
        request<String>(uid, FingerCallBackJson(uid, fingerprint_id, action, step), model::fingerCallBack) { deleteSuccess() }
    }

    /**
     * Posts [json] through [call] in DES text and hands the reply's data to [done]; a refusal shows its
     * message, a reply without a status code asks for a new login.
     */
    private inline fun <reified T> request(uid: Int, json: Any, call: (Int, String) -> Observable<String>, crossinline done: ManagerFingerprintView.View.(T) -> Unit) {
        // request is inline with a reified T, so the TypeToken below keeps the real BaseBean<T>
        // type at run time. done is crossinline because it runs inside the subscribe lambda, where
        // a non-local return is not allowed.
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))
        addSubscription(call(uid, data).subscribe({
            mRootVIew?.run {
                val text = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++$text")
                if (!Util.isEmpty(text)) {
                    // Text lacking statusCode calls lastLogin, and parsing still continues.
                    if (!text.contains("statusCode")) {
                        lastLogin()
                    }
                    val bean = GsonUtils.fromJson<BaseBean<T>>(text, object : TypeToken<BaseBean<T>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            // done has the view as its receiver, so each caller's lambda can call
                            // view methods directly on the parsed data.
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
