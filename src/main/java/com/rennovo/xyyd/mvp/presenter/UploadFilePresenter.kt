/*
 * Uploads one file for a user. The file is read whole and Base64-encoded with no line breaks, then
 * packed with uid, type and file name into UploadFileJson. That JSON is DES-CBC encrypted with the
 * key stored under DES_KEY and sent through UploadFileModel. The hex reply is decrypted with the
 * same key and parsed as a BaseBean holding a String. Only statusCode 200 with errno API_SUCCESS
 * reaches doWhitImageUrl, with order handed back unchanged. Every other outcome ends in showError
 * or lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import android.util.Base64
import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.UploadFileJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.UploadFileModel
import com.rennovo.xyyd.mvp.view.UploadFileView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util
import java.io.File

import io.reactivex.functions.Consumer

class UploadFilePresenter : BasePresenter<UploadFileView.View>(), UploadFileView.Presenter {

    val model: UploadFileModel by lazy { UploadFileModel() }

    override fun upload(uid: Int, type: String, file: File, order: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws when the stored key is null, before anything is sent. readBytes holds the
        // whole file in memory.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(UploadFileJson(uid, type, file.name, Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))))
        addSubscription(model.upload(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // The reply is a hex string, so it is turned back into bytes before
                        // decryption.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // A decrypted reply without a statusCode field is treated as a lost
                            // session.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.doWhitImageUrl(baseBean.data, order)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // An empty decrypted reply also sends the view to lastLogin.
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Only errors that carry a cause reach the view, mapped by throwException.
                    // Errors without a cause show nothing.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
