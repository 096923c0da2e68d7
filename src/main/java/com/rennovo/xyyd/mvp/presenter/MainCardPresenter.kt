/*
 * Handles the card requests for MainCardView.View: paging the card list, fetching a card key,
 * deleting a card and adding one. Each method encodes a JSON body with DesCbcUtil under the
 * DES_KEY from UserPreference and calls MainCardModel with uid and that text. It then decodes the
 * reply with the same key and parses it into a BaseBean. A reply with statusCode 200 and errno
 * API_SUCCESS reaches a view callback specific to the method. A refusal shows errmsg, any other
 * status shows a fixed server-error text, and an empty decode calls lastLogin.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.MainCardBean
import com.rennovo.xyyd.bean.json.AddM1Json
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.MainCardModel
import com.rennovo.xyyd.mvp.view.MainCardView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class MainCardPresenter : BasePresenter<MainCardView.View>(), MainCardView.Presenter {

    /**
     * Built on first use by Kotlin's lazy and reused for every request this presenter sends.
     */
    val model: MainCardModel by lazy { MainCardModel() }

    /**
     * page and pageSize are sent as given in PageJson; the reply's BaseList<MainCardBean> goes to
     * showCardList2.
     */
    override fun m1List(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // Read once per call and captured by the reply lambda, so request and reply use one key.
        // key!! throws a NullPointerException before any request when getString yields null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        addSubscription(model.m1List(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // s is the text emitted by the model; it is turned into bytes and decoded
                        // before anything is checked.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // Decoded text lacking the substring statusCode calls lastLogin, and
                            // parsing still follows on the next lines.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<MainCardBean>>>(result, object : TypeToken<BaseBean<BaseList<MainCardBean>>>() {}.type)
                            // Example: statusCode 200 with errno API_SUCCESS shows the list, 200
                            // with another errno shows errmsg, and 404 shows the fixed
                            // server-error text.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showCardList2(baseBean.data)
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
                    // Only the throwable's cause, when present, is passed to throwException, so an
                    // error without a cause leaves the view as it was.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Sends only the uid in OnlyUidJson; the String in the reply's data goes to showKey.
     */
    override fun getCardKey(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.getCardKey(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The key arrives as the reply's String data and is handed to the view
                            // unchanged.
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showKey(baseBean.data)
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

    /**
     * Builds DeleteCardJson from uid and the card id. The reply data is parsed as a String, but
     * deleteSuccess takes none of it.
     */
    override fun m1Delete(uid: Int, id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, id)))
        addSubscription(model.m1Delete(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.deleteSuccess()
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

    /**
     * end_time is an Int passed straight into AddM1Json, with no range or unit check here. Success
     * passes the reply's String data to showSuccess.
     */
    override fun m1Add(uid: Int, card_num: String, note: String, end_time: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddM1Json(uid, card_num, note, end_time)))
        addSubscription(model.m1Add(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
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
                            // An empty decoded reply skips parsing entirely and only calls
                            // lastLogin.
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
