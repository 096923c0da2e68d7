/*
 * Manages a user's cards against the server. It lists them page by page and deletes one directly,
 * through a gateway or through access control. It also notifies the server of a card action and
 * syncs a card. Each call DES-encodes its JSON body with the key from UserPreference, sends it
 * through CardManageModel, hex-decodes and DES-decodes the reply, and checks it in one order:
 * empty text, missing statusCode, status 200, then errno. The calls differ only in the request
 * JSON, the endpoint, the data type parsed and the view callback. Two non-override overloads fill
 * the last flag with 0.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseData
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.CardInfo
import com.rennovo.xyyd.bean.json.CardIdJson
import com.rennovo.xyyd.bean.json.CardLoraJson
import com.rennovo.xyyd.bean.json.CardNotifyJson
import com.rennovo.xyyd.bean.json.LockInfo
import com.rennovo.xyyd.bean.json.ManagePageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.CardManageModel
import com.rennovo.xyyd.mvp.view.CardManageView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class CardManagePresenter : BasePresenter<CardManageView.View>(), CardManageView.Presenter {

    val model: CardManageModel by lazy { CardManageModel() }

    /**
     * A Wi-Fi lock under delayed sync, not LoRa, so is_lora is 0.
     */
    fun deleteCardInAccessControl(uid: Int, card_id: Int) {
        // Example: deleteCardInAccessControl(uid, 12) sends CardLoraJson(uid, 12, 0) and on
        // success calls remoteCheck.
        deleteCardInAccessControl(uid, card_id, 0)
    }

    /**
     * Routes other than BLE: the lock has not taken the change yet, so is_now is 0.
     */
    fun deleteCallback(uid: Int, card_id: Int, action: String) {
        // Delegates to the four-argument override. deleteCallback(uid, 7, action) sends
        // CardNotifyJson(uid, 7, action, 0), and the reply ends in showSuccess.
        deleteCallback(uid, card_id, action, 0)
    }

    /**
     * page and pageSize go into ManagePageJson unchanged; this presenter keeps no paging state, so
     * the caller tracks which page to ask for next.
     */
    override fun getCardList(uid: Int, manage_id: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        // Read once so that the same key encodes the request and, captured by the subscriber,
        // decodes the reply.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(ManagePageJson(uid, manage_id, page, pageSize)))
        addSubscription(model.getCardList(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // ByteTool turns the hex reply into bytes before DES decoding.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // Text lacking statusCode triggers lastLogin, but the code goes on to
                            // parse it and may then show an error too.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // BaseList<CardInfo> is kept through an anonymous TypeToken so Gson
                            // builds CardInfo objects, not maps.
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<CardInfo>>>(result, object : TypeToken<BaseBean<BaseList<CardInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // The whole BaseList, not just its items, goes to the view.
                                    it.showCardList(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                // Any statusCode other than 200 shows the fixed server-error text,
                                // regardless of errno.
                                it.showError("服务器出错！")
                            }
                        } else {
                            // Empty decoded text goes to lastLogin without parsing.
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Only an error with a cause is shown, mapped through throwException; the rest
                    // are dropped.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    override fun deleteCard(uid: Int, card_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardIdJson(uid, card_id)))
        // Nothing is decoded until the view is known to be attached, so a reply arriving after
        // detach is discarded unseen.
        addSubscription(model.deleteCard(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // A direct delete parses BaseData<LockInfo> and hands sendLockData and
                            // card_id to the view's deleteCard. The gateway and access-control
                            // routes, by contrast, only call remoteCheck.
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseData<LockInfo>>>(result, object : TypeToken<BaseBean<BaseData<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.deleteCard(baseBean.data.sendLockData, baseBean.data.card_id)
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

    override fun deleteCardInGateway(uid: Int, card_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Sends the same CardIdJson as deleteCard but to the gateway endpoint. The string data is
        // parsed and unused, and success just calls remoteCheck.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardIdJson(uid, card_id)))
        addSubscription(model.deleteCardInGateway(uid, info)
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
                                    it.remoteCheck()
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

    override fun deleteCardInAccessControl(uid: Int, card_id: Int, is_lora: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // CardLoraJson adds is_lora to the card id; through the two-argument overload it is 0.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardLoraJson(uid, card_id, is_lora)))
        addSubscription(model.deleteCardInAccessControl(uid, info)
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
                                    // Like the gateway route, the access-control route reports
                                    // success only through remoteCheck.
                                    it.remoteCheck()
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

    override fun deleteCallback(uid: Int, card_id: Int, action: String, is_now: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The action string and is_now flag go to the notifyCard endpoint, not a delete endpoint.
        // The returned string is shown as the success message.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardNotifyJson(uid, card_id, action, is_now)))
        addSubscription(model.notifyCard(uid, info)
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
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    override fun syncCard(uid: Int, card_id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // syncCard sends the same CardIdJson as deleteCard, but to the sync endpoint.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardIdJson(uid, card_id)))
        addSubscription(model.syncCard(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The reply's data is a List<LockInfo>, handed whole to syncCard; an
                            // empty list is passed on as well.
                            val baseBean = GsonUtils.fromJson<BaseBean<List<LockInfo>>>(result, object : TypeToken<BaseBean<List<LockInfo>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.syncCard(baseBean.data)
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
                    // The same error rule as the other calls applies: no cause, no message.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
