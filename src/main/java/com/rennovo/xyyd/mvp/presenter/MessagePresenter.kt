/*
 * Fetches a page of messages and deletes a message through MessageModel, with the same round trip
 * for both. The request object is turned into JSON, DES-CBC encoded with the key from
 * UserPreference.DES_KEY and sent with the uid. The hex reply is decoded back with that key. The
 * decoded text is then checked for emptiness, for the "statusCode" substring, and for statusCode
 * 200 with errno API_SUCCESS before data reaches the view. The two methods differ only in request
 * object, parsed type and view callback.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.MessageBean
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.MessageModel
import com.rennovo.xyyd.mvp.view.MessageView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class MessagePresenter : BasePresenter<MessageView.View>(), MessageView.Presenter {

    /**
     * Created lazily on the first request.
     */
    val model: MessageModel by lazy { MessageModel() }

    override fun getMessageList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // page and pageSize go into PageJson unchanged; no range check is made here.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        addSubscription(model.getMessageList(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        // An empty decoded body is handled as a lost login and calls lastLogin,
                        // not showError.
                        if (!Util.isEmpty(result)) {
                            // This is a plain substring test on the JSON text; when it fails,
                            // lastLogin is called and parsing below still runs.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The anonymous TypeToken keeps the full generic type at runtime so
                            // Gson can build BaseBean<BaseList<MessageBean>>.
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<MessageBean>>>(result, object : TypeToken<BaseBean<BaseList<MessageBean>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showMessageList(baseBean.data)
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
                    // Only errors that carry a cause reach the view, converted to text by
                    // throwException; others are dropped.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    override fun deleteMessage(uid: Int, message_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // DeleteCardJson carries the message id as its second argument.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, message_id)))
        addSubscription(model.deleteMessage(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The reply's data is read as a String and passed unchanged to
                            // showSuccess.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showSuccess(baseBean.data)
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
