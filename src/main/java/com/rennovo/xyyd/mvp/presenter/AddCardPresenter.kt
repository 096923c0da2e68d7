/*
 * Sends card-management requests for locks through AddCardModel and routes each decrypted reply to
 * the attached AddCardView.View. Each method that calls the model follows the same path: serialize
 * a request object with GsonUtils, encrypt it with the DES key read from UserPreference, pass the
 * ciphertext and uid to the model, and register the resulting disposable with addSubscription. In
 * the success callback the hex reply is decoded, decrypted, parsed into a BaseBean through an
 * endpoint-specific TypeToken, and dispatched first on statusCode and then on errno. The view
 * reference mRootVIew is the state shared by all callbacks, and each callback does nothing when it
 * is null.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.AddCardJson
import com.rennovo.xyyd.bean.json.AddCardOneJson
import com.rennovo.xyyd.bean.json.CardNotifyJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.RemoveCardByCardNumAndLockIdJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.AddCardModel
import com.rennovo.xyyd.mvp.view.AddCardView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

// Requests are DES-encrypted with the stored session key; responses come back hex-encoded and are decrypted with the same key.
class AddCardPresenter: BasePresenter<AddCardView.View>(),AddCardView.Presenter{
    /**
     * Created lazily on the first request, and that one instance then serves every method of this
     * presenter.
     */
    val model :AddCardModel by lazy { AddCardModel() }
    override fun addCardStepOne(uid: Int,mac_id:String,manage_id:Int,start_time: Int,end_time: Int) {
        checkViewAttached()
        // The key read here is captured by the callback below, so the reply is decrypted with the
        // key that was present when the request was sent, even if the stored value changes while
        // the call is in flight.
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(AddCardOneJson(uid,mac_id,manage_id,start_time,end_time))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addCardStepOne(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    // The model delivers the reply as hex text, so it is turned back into bytes
                    // before DES decoding with the same key used for encryption.
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    // An empty decrypted reply is handled like an expired session and sends the
                    // user to lastLogin instead of being parsed.
                    if (!Util.isEmpty(responseJson)){
                        // A reply without a status code means the session is no longer valid
                        if (!responseJson.contains("statusCode")) {
                            // Execution does not stop after this call: the reply is still parsed
                            // and dispatched below, so the view can receive lastLogin followed by
                            // another callback.
                            mRootVIew!!.lastLogin()
                        }
                        // The anonymous TypeToken subclass keeps the generic type at runtime, so
                        // Gson builds a List of LockInfo for data rather than untyped maps.
                        val listType = object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(responseJson, listType)
                        // Two levels of checking: statusCode 200 means the server handled the
                        // request, and errno is then compared with API_SUCCESS. For example,
                        // status 200 with a failing errno shows the server's errmsg, while a
                        // status of 500 shows the fixed text meaning "server error".
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                // Step one passes the lock list from the reply to addOne, which
                                // the view uses before it moves on to a step-two call.
                                mRootVIew!!.addOne(mData.data)
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    // The decrypted reply is logged a second time here, without the prefix used
                    // above.
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        // The disposable is registered with the base presenter, which holds it together with the
        // disposables from the other requests.
        addSubscription(disposable)
    }

    /**
     * Step two sends the full card request with both trailing integer flags set to 0. The reply's
     * data is a single BaseData object, and its sendLockData and card_id are passed to addTwo.
     */
    override fun addCardStepTwo(uid: Int,mac_id:String,card_num:String,manage_id:Int,type: Int,end_time: Int,start_time:Int,note:String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        // AddCardJson takes end_time before start_time, the same order as this method's
        // parameters, so callers must pass the end time first.
        var data = GsonUtils.toJson(AddCardJson(uid,mac_id,card_num,manage_id,type,end_time,start_time,0,0,note))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addCardStepTwo(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                mRootVIew!!.addTwo(mData!!.data.sendLockData,mData!!.data.card_id)
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Same as addCardStepTwo except that isGateWay fills the eighth AddCardJson argument and the
     * request goes to the model's addCardStepTwo2 endpoint. The reply shape and view callback are
     * the same.
     */
    override fun addCardStepTwo2(uid: Int,mac_id:String,card_num:String,manage_id:Int,type: Int,end_time: Int,start_time:Int,isGateWay:Int,note:String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(AddCardJson(uid,mac_id,card_num,manage_id,type,end_time,start_time,isGateWay,0,note))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addCardStepTwo2(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                mRootVIew!!.addTwo(mData!!.data.sendLockData,mData!!.data.card_id)
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Sends a card with type fixed at 0 and both flags at 0. The reply's data is a list, not a
     * BaseData object.
     */
    override fun addOneCard(uid: Int, mac_id: String, card_num: String,manage_id:Int, end_time: Int, start_time: Int, note:String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(AddCardJson(uid,mac_id,card_num,manage_id,0,end_time,start_time,0,0,note))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addOneCard(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<List<LockInfo>>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                // Reuses the step-two callback, but there is no server card id in
                                // this reply, so 0 is passed in its place.
                                mRootVIew!!.addTwo(mData!!.data,0)
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Convenience overload that forwards with is_lora set to 0. It is not declared by
     * AddCardView.Presenter, so callers reach it only through an AddCardPresenter reference.
     */
    fun addCardStepTwoAccessControl(uid: Int,mac_id:String,card_num:String,manage_id:Int,type:Int,end_time: Int,start_time: Int,note:String){
        addCardStepTwoAccessControl(uid, mac_id, card_num, manage_id, type, end_time, start_time, 0, note)
    }
    override fun addCardStepTwoAccessControl(uid: Int,mac_id:String,card_num:String,manage_id:Int,type:Int,end_time: Int,start_time: Int,is_lora:Int,note:String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        // is_lora goes into the ninth AddCardJson argument, and the gateway flag in the eighth
        // stays 0.
        var data = GsonUtils.toJson(AddCardJson(uid,mac_id,card_num,manage_id,type,end_time,start_time,0,is_lora,note))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addCardStepTwoAccessControl(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        // The reply's data is parsed as a String but not read. A successful errno
                        // only triggers addTwoInAccessControlSuccess.
                        val listType = object : TypeToken<BaseBean<String>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<String>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                mRootVIew!!.addTwoInAccessControlSuccess()
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Builds the same request as addCardStepTwo, with both flags 0, but sends it to the model's
     * gateway endpoint. On success it calls the same view callback as the access-control path.
     */
    override fun addCardInGateway(uid: Int,mac_id:String,card_num:String,manage_id:Int,type: Int,end_time: Int,start_time:Int,note:String) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(AddCardJson(uid,mac_id,card_num,manage_id,type,end_time,start_time,0,0,note))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.addCardInGateway(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<String>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<String>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                mRootVIew!!.addTwoInAccessControlSuccess()
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Sends a CardNotifyJson built from the card id, action string and is_now flag to the model's
     * notifyCard endpoint. On success the server's data string is passed to showSuccess.
     */
    override fun deleteCallback(uid: Int,card_id:Int,action:String,is_now:Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(CardNotifyJson(uid, card_id, action, is_now))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.notifyCard(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<String>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<String>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            if (mData!!.errno == StatusCode.API_SUCCESS){
                                mRootVIew!!.showSuccess(mData!!.data)
                            }else{
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }

    /**
     * Removes a card by card number and lock id. The reply's data is typed as Any because its
     * content is never read.
     */
    override fun removeCardByCardNumAndLockId(uid: Int,  card_num: String, lock_id:Int) {
        checkViewAttached()
        val desKey = UserPreference.getString(UserPreference.DES_KEY,"")
        var data = GsonUtils.toJson(RemoveCardByCardNumAndLockIdJson(uid, card_num, lock_id))
        data = DesCbcUtil.encode(desKey!!,data)
        val disposable = model.removeCardByCardNumAndLockId(uid,data)
            .subscribe({
                if (mRootVIew != null){
                    val responseJson = DesCbcUtil.decode(desKey,ByteTool.hexStringToBytes(it))
                    LogUtil.i("api", "+++++++$responseJson")
                    if (!Util.isEmpty(responseJson)){
                        if (!responseJson.contains("statusCode")) {
                            mRootVIew!!.lastLogin()
                        }
                        val listType = object : TypeToken<BaseBean<Any>>() {}.type
                        val mData = GsonUtils.fromJson<BaseBean<Any>>(responseJson, listType)
                        if (mData!!.statusCode == 200){
                            // The check is inverted compared with the other methods: a successful
                            // errno sends nothing to the view, and only a failing errno reaches
                            // showError.
                            if (mData!!.errno != StatusCode.API_SUCCESS){
                                mRootVIew!!.showError(mData!!.errmsg)
                            }
                        }else{
                            mRootVIew!!.showError("服务器出错！")
                        }
                    }else{
                        mRootVIew!!.lastLogin()
                    }
                    LogUtil.i("api", responseJson)
                }
            },{ if (mRootVIew != null) if (it.cause != null){mRootVIew!!.showError(throwException(it.cause!!))}})
        addSubscription(disposable)
    }


}
