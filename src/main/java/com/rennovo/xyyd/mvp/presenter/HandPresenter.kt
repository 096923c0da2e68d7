/*
 * Handles palm credentials tied to a manage_id: paging the list, adding one, deleting one through
 * a gateway or over Bluetooth, and reporting a Bluetooth delete back to the server. Each public
 * method picks a request object, a HandModel call and a view callback, and passes them to the
 * private request helper. That helper encrypts the JSON, posts it, decrypts the hex reply and
 * routes the parsed BaseBean to the callback, to an error or to lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.json.AddCredentialJson
import com.rennovo.xyyd.bean.json.DeleteHandByBlueJson
import com.rennovo.xyyd.bean.json.DeleteHandByGatewayJson
import com.rennovo.xyyd.bean.json.HandNotifyJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.ManagePageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.HandModel
import com.rennovo.xyyd.mvp.view.HandView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.Observable

class HandPresenter : BasePresenter<HandView.View>(), HandView.Presenter {

    /**
     * The bound references such as model::handList read this property when they are built, so the
     * first public call creates the HandModel.
     */
    val model: HandModel by lazy { HandModel() }

    override fun handList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        request<BaseList<FaceBean>>(uid, ManagePageJson(uid, manage_id, page, pageSize), model::handList) { showHandList(it) }
    }

    override fun addHand(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int, note: String) {
        // Inside the done lambda the receiver is HandView.View, so addHand resolves to the view's
        // two-argument addHand, not to this six-argument method; it receives sendLockData and
        // card_id from the reply.
        request<BaseData<LockInfo>>(uid, AddCredentialJson(uid, mac_id, manage_id, start_time, end_time, note), model::addHand) { addHand(it.sendLockData, it.card_id) }
    }

    override fun deleteHandByGateway(uid: Int, palm_id: Int, isGateWay: Int, is_lora: Int) {
        request<String>(uid, DeleteHandByGatewayJson(uid, palm_id, isGateWay, is_lora), model::deleteHandByGateway) { showSuccess(it) }
    }

    override fun deleteHandByBlue(uid: Int, mac_id: String, palm_id: Int) {
        // On success the LockInfo list goes to the same view addHand, paired with the palm_id from
        // the request, since the parsed data holds only the list.
        request<MutableList<LockInfo>>(uid, DeleteHandByBlueJson(uid, mac_id, palm_id), model::deleteHandByBlue) { addHand(it, palm_id) }
    }

    override fun deleteHandByBlueNotify(uid: Int, palm_id: Int, action: String) {
        // The String data is ignored; success only calls notifySuccess on the view.
        request<String>(uid, HandNotifyJson(uid, palm_id, action), model::deleteHandByBlueNotify) { notifySuccess() }
    }

    /**
     * Posts [json] through [call] in DES text and hands the reply's data to [done]; a refusal shows its
     * message, a reply without a status code asks for a new login.
     */
    private inline fun <reified T> request(uid: Int, json: Any, call: (Int, String) -> Observable<String>, crossinline done: HandView.View.(T) -> Unit) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The key is read once and captured by the reply lambda, so the same key both encrypts the
        // request and decrypts the reply.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))
        addSubscription(call(uid, data).subscribe({
            mRootVIew?.run {
                val text = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++$text")
                if (!Util.isEmpty(text)) {
                    if (!text.contains("statusCode")) {
                        lastLogin()
                    }
                    // Because request is inline and T is reified, the TypeToken captures the
                    // concrete type at each call site, for example BaseBean<BaseList<FaceBean>>
                    // from handList. Gson therefore builds real items instead of untyped maps.
                    val bean = GsonUtils.fromJson<BaseBean<T>>(text, object : TypeToken<BaseBean<T>>() {}.type)
                    // For example, statusCode 200 with errno API_SUCCESS runs done, 200 with
                    // another errno shows errmsg, and any other statusCode shows the fixed
                    // server-error text.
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
