/*
 * Asks the server whether a device, identified by its mac_id, is registered, and runs a separate
 * check on that device, then reports each result to the attached view. Both calls follow the same
 * path: read the stored DES key, serialize a request object to JSON, encrypt it, send it through
 * FactModel, then decrypt the hex reply with the same key and parse it into a BaseBean. A call
 * must follow checkViewAttached, and results are only delivered while getMRootVIew returns a view.
 * Each subscription is passed to addSubscription.
 */
package com.rennovo.xyyd.mvp.presenter

import android.util.Log

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.CheckBean
import com.rennovo.xyyd.bean.FactBean
import com.rennovo.xyyd.bean.json.CheckJson2
import com.rennovo.xyyd.bean.json.FactJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.FactModel
import com.rennovo.xyyd.mvp.view.FactView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.Util

class FactPresenter : BasePresenter<FactView.View>(), FactView.Presenter {

    /**
     * Created on first use, so a FactModel exists only once a request is made.
     */
    private val model: FactModel by lazy { FactModel() }

    override fun getFact(uid: Int, mac_id: String) {
        checkViewAttached()
        // The same key value is captured by the success callback below, so the reply is decrypted
        // with exactly the key the request was encrypted with.
        var ek=UserPreference.getString(UserPreference.DES_KEY,"")
        var json=GsonUtils.toJson(FactJson(uid, mac_id))
        // Only the encrypted JSON goes out as params; uid is also passed to the model separately,
        // unencrypted.
        var params=DesCbcUtil.encode(ek!!,json)
        Log.i("api", GsonUtils.toJson(FactJson(uid, mac_id)))
        val disposable = model.getFact(uid,params)
                .subscribe ({ data ->
                    getMRootVIew()?.apply {
                        // The reply arrives as a hex string, so it is turned back into raw bytes
                        // before DES decryption.
                        var jsStr=DesCbcUtil.decode(ek, ByteTool.hexStringToBytes(data))
                        // a reply without a status code means the session is no longer valid
                        if (!jsStr.contains("statusCode")){
                            lastLogin()
                        }
                        Log.i("api",  jsStr)
                        if (!Util.isEmpty(jsStr)) {
                            var bean = GsonUtils.fromJson<BaseBean<FactBean>>(jsStr,
                                    object : TypeToken<BaseBean<FactBean>>() {}.type)
                            // Success needs two checks: statusCode 200 for the call itself, then
                            // errno equal to API_SUCCESS for the request's own outcome.
                            if (bean.statusCode==200){
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // An isRegister of 0 marks the device with the fixed "未注册"
                                    // text; any other value marks it with the factory serial
                                    // number the server returned.
                                    if (bean.data.isRegister==0){
                                        upMark(mac_id,"未注册")
                                    }else{
                                        upMark(mac_id,bean.data.factorySn)
                                    }

                                }else {
                                    // The server's own error message is shown as is when errno
                                    // reports a failure.
                                    showError(bean.errmsg)
                                }
                            }else{
                                showError("服务器出错！")
                            }


                        }
                    }
                },{ t:Throwable ->

                    getMRootVIew()?.apply {
                        // Only a throwable that has a cause is turned into a message; one without
                        // a cause shows nothing.
                        if (t.cause != null) {
                            showError(throwException(t.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    /**
     * Same encrypt, send, decrypt and parse sequence as getFact, but the request carries
     * factory_sn, feature_version and type as well, and the reply is parsed as a CheckBean.
     */
    override fun check(uid:Int,mac_id:String,factory_sn:Int,feature_version:Int,type:Int) {
        checkViewAttached()
        var ek=UserPreference.getString(UserPreference.DES_KEY,"")
        var json=GsonUtils.toJson(CheckJson2(uid, mac_id,  factory_sn,  feature_version, type))
        var params=DesCbcUtil.encode(ek!!,json)
        val disposable = model.check(uid,params)
                .subscribe ({ data ->
                    getMRootVIew()?.apply {
                        var jsStr=DesCbcUtil.decode(ek, ByteTool.hexStringToBytes(data))
                        // a reply without a status code means the session is no longer valid
                        if (!jsStr.contains("statusCode")){
                            lastLogin()
                        }
                        Log.i("api",  jsStr)
                        if (!Util.isEmpty(jsStr)) {
                            var bean = GsonUtils.fromJson<BaseBean<CheckBean>>(jsStr,
                                    object : TypeToken<BaseBean<CheckBean>>() {}.type)
                            if (bean.statusCode==200){
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    // create_time is compared as the string "0": that value leads
                                    // to showUpSuccess with just the mac_id, and any other value
                                    // passes the whole CheckBean to showTime.
                                    if (bean.data.create_time=="0"){
                                        showUpSuccess(mac_id)
                                    }else{
                                        showTime(bean.data,mac_id)
                                    }
                                }else {
                                    showError(bean.errmsg)
                                }
                            }else{
                                showError("服务器出错！")
                            }


                        }
                    }
                },{ t:Throwable ->

                    getMRootVIew()?.apply {
                        if (t.cause != null) {
                            showError(throwException(t.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

}
