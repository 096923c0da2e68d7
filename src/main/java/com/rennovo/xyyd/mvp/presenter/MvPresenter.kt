/*
 * Backs a card-management screen with three requests through MvModel: a paged card list, NFC
 * decode data and encryption info. Each request runs checkViewAttached, builds a JSON request and
 * DES-CBC encodes it with the key from UserPreference.DES_KEY. It then sends the request with the
 * uid, decodes the hex reply with the same key and parses it into a BaseBean of the expected type.
 * Results reach the view only through its callbacks, and every subscription is passed to
 * addSubscription. No state is kept between calls apart from the lazily built model.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.ManageCardBean
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.MvModel
import com.rennovo.xyyd.mvp.view.MvView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class MvPresenter : BasePresenter<MvView.View>(), MvView.Presenter {

    /**
     * Created on the first request and reused after that.
     */
    val model: MvModel by lazy { MvModel() }

    override fun getCardList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // key!! throws if the preference returns null; the captured key is reused to decode this
        // request's reply.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        addSubscription(model.manageCardList(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // The reply is a hex string; it is turned into bytes before being decoded
                        // with the key used for the request.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<ManageCardBean>>>(result, object : TypeToken<BaseBean<BaseList<ManageCardBean>>>() {}.type)
                            // Example: statusCode 200 with errno API_SUCCESS shows the card list;
                            // statusCode 200 with another errno shows errmsg; any other statusCode
                            // shows the fixed server-error text.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showCardList(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // An empty decoded body leads to lastLogin.
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Errors without a cause are not shown.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    override fun getDecodeInfo(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // OnlyUidJson carries just the uid, so getDecodeInfo and getEncryptInfo send the same
        // payload and differ only in the model call and the reply type.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.getDecodeInfo(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The whole mutable list of NfcBean is handed to showNfcDatas.
                            val baseBean = GsonUtils.fromJson<BaseBean<MutableList<NfcBean>>>(result, object : TypeToken<BaseBean<MutableList<NfcBean>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showNfcDatas(baseBean.data)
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

    override fun getEncryptInfo(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.getEncryptInfo(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // A missing "statusCode" substring calls lastLogin, and parsing below
                            // still runs.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The EncryptBean in data is passed to the view's encrypt callback.
                            val baseBean = GsonUtils.fromJson<BaseBean<EncryptBean>>(result, object : TypeToken<BaseBean<EncryptBean>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.encrypt(baseBean.data)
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
                    // Only a non-null cause is turned into a message through throwException.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
