/*
 * Fetches device details and a QR address for DeviceInfoView. Each request object is serialized,
 * DES-encrypted with the stored key and sent through DeviceInfoModel. The hex reply is decrypted,
 * parsed into a BaseBean and routed to the view. The two methods differ in request shape
 * (LockInfoJson versus WechatQrJson), data type (DeviceInfo versus String) and view callback.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.DeviceInfo
import com.rennovo.xyyd.bean.json.LockInfoJson
import com.rennovo.xyyd.bean.json.WechatQrJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.DeviceInfoModel
import com.rennovo.xyyd.mvp.view.DeviceInfoView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class DeviceInfoPresenter : BasePresenter<DeviceInfoView.View>(), DeviceInfoView.Presenter {

    /**
     * Lazy, so the model exists only once a request is made.
     */
    val model: DeviceInfoModel by lazy { DeviceInfoModel() }

    override fun getDeviceInfo(uid: Int, manage_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // manage_id travels only inside the encrypted LockInfoJson; the model also gets uid as a
        // separate argument next to the ciphertext.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(LockInfoJson(uid, manage_id)))
        addSubscription(model.getDeviceInfo(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // One DeviceInfo object, not a list, is expected in data.
                            val baseBean = GsonUtils.fromJson<BaseBean<DeviceInfo>>(result, object : TypeToken<BaseBean<DeviceInfo>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Reached only for statusCode 200 with errno
                                    // StatusCode.API_SUCCESS. For example, statusCode 200 with any
                                    // other errno shows errmsg instead.
                                    it.showDeviceInfo(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // An empty decrypted text calls lastLogin and shows no error.
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Errors are reported only while a view is attached and only if the throwable
                    // has a cause.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * lock_id and appId go into WechatQrJson together with uid; the reply's data string is passed
     * to showQcAddress unchanged.
     */
    override fun getWechatQrAddress(uid: Int, lock_id: Int, appId: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(WechatQrJson(uid, lock_id, appId)))
        addSubscription(model.getWechatQrAddress(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // Decrypted with the key captured at request time, the same one that
                        // encrypted info above.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showQcAddress(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
