/*
 * Sends card encryption and decryption requests for EncryptView and reports the outcome, plus two
 * lookups: an encrypted-card count and a card read. Encrypt and decode each come as a pair. One
 * method sends uid, card number and mobile in DecodeJson and gets an EncryptBean back. The other,
 * ending in Syntony, sends only uid and card number in CardNumJson and gets a string for
 * showSuccess. Every method encrypts its JSON with the stored DES key, calls the EncryptModel
 * method of the same name, then decrypts and parses the hex reply before choosing a view callback.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.EncryptBean
import com.rennovo.xyyd.bean.NfcBean
import com.rennovo.xyyd.bean.json.CardNumJson
import com.rennovo.xyyd.bean.json.DecodeJson
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.EncryptModel
import com.rennovo.xyyd.mvp.view.EncryptView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class EncryptPresenter : BasePresenter<EncryptView.View>(), EncryptView.Presenter {

    /**
     * Built on the first request and shared by all six methods.
     */
    val model: EncryptModel by lazy { EncryptModel() }

    override fun sendCardEncryption(uid: Int, card_num: String, mobile: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // The encryption request reuses DecodeJson, the same shape sendCardDecode sends; only the
        // model endpoint tells the two apart.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(DecodeJson(uid, card_num, mobile)))
        // uid is passed to the model separately as well as inside the encrypted JSON.
        addSubscription(model.sendCardEncryption(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // Hex text to bytes, then DES decryption with the key read above; this
                        // happens only while the view is still attached.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // The substring check does not stop the flow: after lastLogin the text
                            // is still parsed and may also lead to encrypt or showError.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // data is a single EncryptBean, handed whole to the view's encrypt
                            // callback.
                            val baseBean = GsonUtils.fromJson<BaseBean<EncryptBean>>(result, object : TypeToken<BaseBean<EncryptBean>>() {}.type)
                            // statusCode 200 with errno StatusCode.API_SUCCESS sends the bean to
                            // encrypt. statusCode 200 with a different errno shows errmsg, and
                            // statusCode 404 shows the fixed server-error text.
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Called only on full success; every other path ends in
                                    // showError or lastLogin instead.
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
                    // A throwable without a cause is swallowed here with no view call.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }

    /**
     * Needs no mobile number: CardNumJson holds only uid and the card number.
     */
    override fun sendCardEncryptionSyntony(uid: Int, card_num: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardNumJson(uid, card_num)))
        // As in the other calls, the subscription is handed to the base class through
        // addSubscription.
        addSubscription(model.sendCardEncryptionSyntony(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The reply's data is read as a String and passed to showSuccess
                            // unchanged.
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

    /**
     * Mirrors sendCardEncryption in request and reply types, but the parsed EncryptBean goes to
     * clearAllSection instead of encrypt.
     */
    override fun sendCardDecode(uid: Int, card_num: String, mobile: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(DecodeJson(uid, card_num, mobile)))
        addSubscription(model.sendCardDecode(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // Same TypeToken as the encryption reply, so both endpoints must
                            // return the EncryptBean shape in data.
                            val baseBean = GsonUtils.fromJson<BaseBean<EncryptBean>>(result, object : TypeToken<BaseBean<EncryptBean>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.clearAllSection(baseBean.data)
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
     * Decode-side counterpart of sendCardEncryptionSyntony; request and reply handling are
     * identical apart from the model call.
     */
    override fun sendCardDecodeSyntony(uid: Int, card_num: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CardNumJson(uid, card_num)))
        addSubscription(model.sendCardDecodeSyntony(uid, info)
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

    /**
     * Sends only uid, wrapped in OnlyUidJson, and expects a number back.
     */
    override fun getEncryptCardNum(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.getEncryptCardNum(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // BaseBean<Int> makes Gson read data as a whole number, which
                            // showCardNum receives.
                            val baseBean = GsonUtils.fromJson<BaseBean<Int>>(result, object : TypeToken<BaseBean<Int>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showCardNum(baseBean.data)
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
     * Sends the same OnlyUidJson as getEncryptCardNum, but the reply's data is an NfcBean passed
     * to handleData.
     */
    override fun readCard(uid: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.readCard(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // key is already non-null here, smart-cast by the !! used when info was
                        // built.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // NfcBean arrives as one object; the anonymous TypeToken keeps that
                            // generic argument for Gson.
                            val baseBean = GsonUtils.fromJson<BaseBean<NfcBean>>(result, object : TypeToken<BaseBean<NfcBean>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.handleData(baseBean.data)
                                } else {
                                    it.showError(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            // An empty decrypted reply leads to lastLogin, with no parsing and no
                            // handleData call.
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Errors reach the view only as throwException applied to the throwable's
                    // cause.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
