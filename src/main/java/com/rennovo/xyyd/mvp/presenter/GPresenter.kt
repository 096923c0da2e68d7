/*
 * Fetches a list of pass entries for a user and a manage_id and hands it to the attached view. The
 * request is serialized to JSON, encrypted with the stored DES key and sent through GModel. The
 * hex reply is decrypted with that same key and parsed into a BaseBean holding a list of GBean.
 * Unlike FactPresenter, an empty reply is checked first and also leads to lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.GBean
import com.rennovo.xyyd.bean.json.GetPass2Json
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.GModel
import com.rennovo.xyyd.mvp.view.GView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class GPresenter : BasePresenter<GView.View>(), GView.Presenter {

    /**
     * Public and lazily created, so the model is built on the first getPassList call.
     */
    val model: GModel by lazy { GModel() }

    override fun getPassList(uid: Int,manage_id:Int,type:Int) {
        checkViewAttached()
        var ek=UserPreference.getString(UserPreference.DES_KEY,"")
        var json=GsonUtils.toJson(GetPass2Json(uid, manage_id,type))
        var params=DesCbcUtil.encode(ek!!,json)
        // The JSON is built a second time here just for logging; the copy that is sent is the
        // encrypted params.
        LogUtil.i("api","json == "+GsonUtils.toJson(GetPass2Json(uid, manage_id,type)))
        val disposable = model.getPassList(uid,params)
                .subscribe ({ data ->
                    getMRootVIew()?.apply {
                        // The hex reply is turned back into bytes and decrypted with the key
                        // captured above.
                        var jsStr=DesCbcUtil.decode(ek, ByteTool.hexStringToBytes(data))
                        LogUtil.i("api","+++++++" + jsStr)
                        // An empty decrypted reply skips parsing and goes straight to lastLogin in
                        // the else branch.
                        if (!Util.isEmpty(jsStr)) {
                            // a reply without a status code means the session is no longer valid
                            if (!jsStr.contains("statusCode")){
                                lastLogin()
                            }
                            // The data field is parsed as a list, so showPass gets every entry the
                            // server returned.
                            var bean = GsonUtils.fromJson<BaseBean<List<GBean>>>(jsStr,
                                    object : TypeToken<BaseBean<List<GBean>>>() {}.type)
                            if (bean.statusCode==200){
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showPass(bean.data)
                                }else {
                                    showError(bean.errmsg)
                                }
                            }else{
                                showError("服务器出错！")
                            }
                        }else{
                            lastLogin()
                        }
                        LogUtil.i("api",  jsStr)
                    }
                },{ t:Throwable ->

                    getMRootVIew()?.apply {
                        // Errors without a cause are not reported to the view.
                        if (t.cause != null) {
                            showError(throwException(t.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

}
