/*
 * Handles face-credential requests for FaceView: listing faces, adding and deleting them on locks,
 * syncing, uploading, decrypting face data and sending notify requests. Each public method only
 * chooses a request object, a FaceModel function and a view callback. It passes them to the
 * private request helper, which does the encrypt, call, decrypt, parse and dispatch steps for all
 * of them. The helper's type argument sets how the reply's data is parsed, so it must match what
 * the chosen endpoint returns.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.FaceBean
import com.rennovo.xyyd.bean.FaceBleBean
import com.rennovo.xyyd.bean.json.AbandonLock2Json
import com.rennovo.xyyd.bean.json.AddCredentialJson
import com.rennovo.xyyd.bean.json.DecryptFaceStrJson
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.DeleteFaceByBlueJson
import com.rennovo.xyyd.bean.json.DeleteFaceByGateWayJson
import com.rennovo.xyyd.bean.json.EmFaceJson
import com.rennovo.xyyd.bean.json.FaceNotifyJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.ManagePageJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.bean.json.SyncAllFaceJson
import com.rennovo.xyyd.bean.json.UploadFaceJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.FaceModel
import com.rennovo.xyyd.mvp.view.FaceView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.Observable

class FacePresenter : BasePresenter<FaceView.View>(), FaceView.Presenter {

    /**
     * Lazy. The model functions are passed by reference, such as model::faceList, so the first
     * access happens when a request is built.
     */
    val model: FaceModel by lazy { FaceModel() }

    override fun faceList(uid: Int, page: Int, pageSize: Int) {
        // The type argument BaseList<FaceBean> fixes how the reply is parsed and must agree with
        // what showFaceList accepts.
        request<BaseList<FaceBean>>(uid, PageJson(uid, page, pageSize), model::faceList) { showFaceList(it) }
    }

    override fun lockFaceList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        // Same reply type and callback as faceList, narrowed to one manage_id through
        // ManagePageJson.
        request<BaseList<FaceBean>>(uid, ManagePageJson(uid, manage_id, page, pageSize), model::lockFaceList) { showFaceList(it) }
    }

    override fun addFacePwd(uid: Int, id: Int) {
        // addFacePwd and deleteFacePwd both expect a list of LockInfo and both report through
        // addOrDeletePwd.
        request<MutableList<LockInfo>>(uid, DeleteCardJson(uid, id), model::addFacePwd) { addOrDeletePwd(it) }
    }

    override fun emFace(uid: Int, lock_id: Int, isLocal: Int, face_id: Int, note: String, start_time: String, end_time: String) {
        // The overloads chain: this one supplies is_lora_send 0 and the next supplies isGateWay 0.
        // A seven-argument call therefore ends as the nine-argument one with both flags 0.
        emFace(uid, lock_id, isLocal, face_id, note, start_time, end_time, 0)
    }

    override fun emFace(uid: Int, lock_id: Int, isLocal: Int, face_id: Int, note: String, start_time: String, end_time: String, is_lora_send: Int) {
        emFace(uid, lock_id, isLocal, face_id, note, start_time, end_time, is_lora_send, 0)
    }

    override fun emFace(uid: Int, lock_id: Int, isLocal: Int, face_id: Int, note: String, start_time: String, end_time: String, is_lora_send: Int, isGateWay: Int) {
        // The reply's data is read as an Int and passed to showAddFaceId.
        request<Int>(uid, EmFaceJson(uid, lock_id, isLocal, face_id, note, start_time, end_time, is_lora_send, isGateWay), model::emFace) { showAddFaceId(it) }
    }

    override fun deleteFacePwd(uid: Int, id: Int) {
        request<MutableList<LockInfo>>(uid, DeleteCardJson(uid, id), model::deleteFacePwd) { addOrDeletePwd(it) }
    }

    override fun deleteEmFace(uid: Int, id: Int) {
        request<String>(uid, DeleteCardJson(uid, id), model::deleteEmFace) { showSuccess(it) }
    }

    override fun deleteEmFaceByGateway(uid: Int, id: Int) {
        request<String>(uid, DeleteCardJson(uid, id), model::deleteEmFaceByGateway) { showSuccess(it) }
    }

    override fun syncAllFace(uid: Int, lock_id: Int, isFirst: Int) {
        request<MutableList<FaceBleBean>>(uid, SyncAllFaceJson(uid, lock_id, isFirst), model::syncAllFace) { showBleInfoList(it) }
    }

    override fun uploadFace(uid: Int, faceImg: String, note: String) {
        request<String>(uid, UploadFaceJson(uid, faceImg, note), model::uploadFace) { showSuccess(it) }
    }

    override fun deleteFaceByGateWay(uid: Int, id: Int, face_id: Int) {
        request<String>(uid, DeleteFaceByGateWayJson(uid, id, face_id), model::deleteFaceByGateWay) { showSuccess(it) }
    }

    override fun decryptFaceStr(uid: Int, mac_id: String, str: String) {
        request<String>(uid, DecryptFaceStrJson(uid, mac_id, str), model::decryptFaceStr) { showDecryptResult(it) }
    }

    override fun emFaceByBleNotify(uid: Int, lock_id: Int) {
        // The reply's data string is parsed but not passed on; only notifySuccess is called.
        request<String>(uid, AbandonLock2Json(uid, lock_id), model::emFaceByBleNotify) { notifySuccess() }
    }

    override fun deleteFaceByBlue(uid: Int, mac_id: String, face_id: Int) {
        // addFace receives this call's face_id argument, not a value from the reply.
        request<MutableList<LockInfo>>(uid, DeleteFaceByBlueJson(uid, mac_id, face_id), model::deleteFaceByBlue) { addFace(it, face_id) }
    }

    override fun deleteFaceByBlueNotify(uid: Int, face_id: Int, action: String) {
        request<String>(uid, FaceNotifyJson(uid, face_id, action), model::deleteFaceByBlueNotify) { notifySuccess() }
    }

    override fun addFaceByBlue(uid: Int, mac_id: String, manage_id: Int, start_time: Int, end_time: Int, note: String) {
        // The reply is a BaseData of LockInfo, whose sendLockData and card_id fields are split out
        // for addFace.
        request<BaseData<LockInfo>>(uid, AddCredentialJson(uid, mac_id, manage_id, start_time, end_time, note), model::addFaceByBlue) { addFace(it.sendLockData, it.card_id) }
    }

    /**
     * Posts [json] through [call] in DES text and hands the reply's data to [done]; a refusal shows its
     * message, a reply without a status code asks for a new login.
     */
    private inline fun <reified T> request(uid: Int, json: Any, call: (Int, String) -> Observable<String>, crossinline done: FaceView.View.(T) -> Unit) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The stored key, asserted non-null, encrypts the serialized request, and the reply
        // handler below reuses the same key.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(json))
        addSubscription(call(uid, data).subscribe({
            mRootVIew?.run {
                // Inside run the view is the receiver, so lastLogin, showError and done all act on
                // that one view.
                val text = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                LogUtil.i("api", "+++++++$text")
                if (!Util.isEmpty(text)) {
                    if (!text.contains("statusCode")) {
                        lastLogin()
                    }
                    // Because the helper is inline with a reified T, the anonymous TypeToken
                    // captures the concrete type at each call site, for example BaseBean<Int> for
                    // emFace. done is crossinline because it runs inside the subscribe lambda
                    // rather than directly in the helper.
                    val bean = GsonUtils.fromJson<BaseBean<T>>(text, object : TypeToken<BaseBean<T>>() {}.type)
                    if (bean.statusCode == 200) {
                        if (bean.errno == StatusCode.API_SUCCESS) {
                            // done runs with the view as receiver, so a callback such as {
                            // showSuccess(it) } calls the attached view.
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
