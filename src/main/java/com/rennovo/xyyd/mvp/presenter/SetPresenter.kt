/*
 * Sends lock-settings requests to a server and turns the replies into calls on a settings view.
 * Each method except uploadLockData serializes a small request object with Gson, encrypts it with
 * the DES key from UserPreference, and hands it, with the uid, to the matching SetModel call. The
 * reply arrives as a hex string, which is turned into bytes, decrypted with the same key and
 * parsed into a BaseBean. The view then gets showSet, showDta, callback, showSuccess, showError or
 * lastLogin. Every method calls checkViewAttached first, and every subscription goes through
 * addSubscription. The callbacks reach the view only through mRootVIew, because the view may
 * detach before the reply arrives.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.LockInfoJson
import com.rennovo.xyyd.bean.json.PassagewayJson
import com.rennovo.xyyd.bean.json.SetCallBackJson
import com.rennovo.xyyd.bean.json.SetLoraJson
import com.rennovo.xyyd.bean.json.SetVolumeJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.SetModel
import com.rennovo.xyyd.mvp.view.SetView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

/**
 * Bridges SetView.View and SetModel, and keeps no per-request state. Each request's DES key and
 * arguments are captured by its own subscriber lambdas, so several requests can be in flight at
 * once without affecting each other.
 */
class SetPresenter : BasePresenter<SetView.View>(), SetView.Presenter {

    /**
     * Built on the first request that touches it and then shared by all later requests from this
     * presenter.
     */
    val model: SetModel by lazy {
        SetModel()
    }

    /**
     * Fetches one lock's settings, encrypting uid and manage_id together. On success the reply's
     * data is parsed as a single Device and passed to showSet, unlike most other methods here,
     * which expect a list of LockInfo.
     */
    override fun lockInfo(uid: Int, manage_id: Int) {
        // 验证视图是否存活
        checkViewAttached()
        // Read once per request. The same value is captured by the success lambda below, so the
        // reply is decrypted with the key that was current when the request was sent. The `!!` on
        // the encode line throws if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(LockInfoJson(uid, manage_id))
        // The encrypted JSON is the request body. The uid also travels separately as the first
        // model argument.
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.lockInfo(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // The server replies in hex text. For example, "0A1B" becomes the two
                        // bytes 0x0A and 0x1B before DES decryption turns them back into JSON
                        // text.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        // An empty decrypted result skips all parsing and goes straight to
                        // lastLogin in the else branch.
                        if (!Util.isEmpty(result)) {
                            // A non-empty reply without a "statusCode" field also triggers
                            // lastLogin. No return follows, so the parsing and status checks below
                            // still run on that same text.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The anonymous TypeToken subclass keeps the generic argument Device
                            // at runtime. Without it, Gson could not know what to build for data,
                            // because of type erasure.
                            val baseBean = GsonUtils.fromJson<BaseBean<Device>>(result, object : TypeToken<BaseBean<Device>>() {}.type)
                            // Two levels of success: statusCode must equal 200 and errno must
                            // equal StatusCode.API_SUCCESS. A 200 with any other errno shows the
                            // server's errmsg. Any other statusCode shows a fixed message.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showSet(baseBean.data)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                // The fixed message means "server error!" and is used when the
                                // body's statusCode is not 200.
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        // Logs the decrypted text a second time, after the view has been updated,
                        // so one reply produces two log lines.
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    // Failure path of the stream. A message is shown only when the throwable has a
                    // cause, which throwException turns into text. A throwable with a null cause
                    // reaches no view method.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Loads the settings list for one device by mac_id. It reuses PassagewayJson with value fixed
     * at 0, and on success reports showDta with kind 6 and value 0.
     */
    override fun lockSet(uid: Int, mac_id: String) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The third field is set to 0 here because this call only reads state and carries no
        // setting value.
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, 0))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.lockSet(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // This reply, and those of passageway through setAllowReset, parse
                            // data as List<LockInfo>. The view receives the list as parsed.
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                // The second showDta argument tells the view which request
                                // produced the list. lockSet uses 6, passageway 1, doubleAuth 2,
                                // preventOpen 3, cardEncryption 4, setVolume 5, setDirection 7,
                                // setAllowReset 8 and setLanguage 9, with each method using a
                                // different number.
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,6,0)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // Reached only when the decrypted text is empty.
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Uploads raw lock data. Unlike the other methods, nothing is encrypted here: syncData is
     * passed to the model unchanged, and the reply is compared as plain text without any hex or
     * DES step.
     */
    override fun uploadLockData(uid: Int, mac_id: String, lock_id: Int, syncData: String) {
        // 验证视图是否存活
        checkViewAttached()
        // Logs the full syncData before the upload, so large payloads appear whole in the log.
        LogUtil.i("api","syncDate === "+syncData)
        addSubscription(model.uploadLockData(uid, mac_id, lock_id, syncData)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // 发送数据成功
                        if (s=="{\"code\":0,\"msg\":\"ok!\"}"){
                            // Success is recognised only by an exact string match with a compact
                            // JSON text whose code is 0 and msg is "ok!". Any other reply, even
                            // equivalent JSON with spaces or reordered fields, produces no view
                            // call at all.
                            it.showSuccess("")
                        }

                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends one setting value for the device identified by mac_id. On success, showDta echoes back
     * the same value that was sent, so the view can apply the requested state without reading it
     * from the reply.
     */
    override fun passageway(uid: Int, mac_id: String, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Same request shape as lockSet, except that the caller's value is sent instead of 0.
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, value))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.passageway(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                // Same rule as in lockInfo: a reply missing "statusCode" calls
                                // lastLogin and then keeps going into parsing.
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,1,value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Same flow as passageway, sending value in a PassagewayJson to model.doubleAuth. A successful
     * reply is reported as kind 2 with the sent value.
     */
    override fun doubleAuth(uid: Int, mac_id: String, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, value))
        // Encrypted with the key captured just above. The decode in the success lambda must use
        // that same key, or the reply text cannot be decrypted.
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.doubleAuth(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,2,value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends value for the device by mac_id through model.preventOpen. On success, showDta receives
     * kind 3 and the value that was sent.
     */
    override fun preventOpen(uid: Int, mac_id: String, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, value))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.preventOpen(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // Same decoding path as the other encrypted calls: hex text to bytes, then
                        // DES decryption with the captured key.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,3,value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends value through model.cardEncryption using the shared PassagewayJson shape. On success
     * it reports kind 4 with the sent value.
     */
    override fun cardEncryption(uid: Int, mac_id: String, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, value))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.cardEncryption(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,4,value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // An empty decrypted reply leads only to lastLogin; no error text is
                            // shown.
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Uses SetVolumeJson instead of PassagewayJson, with the caller's type as the third field. On
     * success, kind 5 and that same type are passed to showDta.
     */
    override fun setVolume(uid: Int, mac_id: String, type: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // SetVolumeJson is also used by setLanguage and setAllowReset, so those three requests
        // share one JSON shape and differ only in the model call.
        val newInfo = GsonUtils.toJson(SetVolumeJson(uid, mac_id, type))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setVolume(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,5,type)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends value through model.setDirection in a PassagewayJson. On success it reports kind 7
     * with the sent value.
     */
    override fun setDirection(uid: Int, mac_id: String, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(PassagewayJson(uid, mac_id, value))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setDirection(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,7,value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends type through model.setLanguage in a SetVolumeJson. On success it reports kind 9 with
     * that type.
     */
    override fun setLanguage(uid: Int, mac_id: String, type: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(SetVolumeJson(uid, mac_id, type))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setLanguage(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,9,type)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends type through model.setAllowReset in a SetVolumeJson. On success it reports kind 8 with
     * that type.
     */
    override fun setAllowReset(uid: Int, mac_id: String, type: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(SetVolumeJson(uid, mac_id, type))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setAllowReset(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showDta(baseBean.data,8,type)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends five fields in a SetCallBackJson. On success the view's callback receives setType,
     * result_Type and value exactly as the caller passed them; the reply's data is parsed but not
     * read.
     */
    override fun setCallBack(uid: Int, mac_id: String, setType: Int, result_Type: Int, value: Int) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(SetCallBackJson(uid, mac_id, setType, result_Type, value))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setCallBack(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The data field is parsed as a String here, unlike the list-returning
                            // setting calls above.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.callback(setType, result_Type, value)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Binds lora_id to the lock identified by lock_id, sending uid, lock_id and lora_id in a
     * SetLoraJson. Unlike the mac_id-based calls, this one identifies the lock by its numeric id.
     */
    override fun setLora(uid: Int, lock_id: Int,lora_id:String) {
        // 验证视图是否存活
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val newInfo = GsonUtils.toJson(SetLoraJson(uid, lock_id,lora_id))
        val info = DesCbcUtil.encode(key!!, newInfo)
        addSubscription(model.setLora(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // Parsed as BaseBean<String>. On success the data string goes straight
                            // to showSuccess as the message.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    //获取数据成功
                                    it.showSuccess(baseBean.data)
                                } else {
                                    //失败时显示错误信息
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                        LogUtil.i("api", result)
                    }
                }, Consumer {
                    // Same failure handling as every other request here: no message without a
                    // throwable cause.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }


}
