/*
 * Drives card-related server calls for CpuView: listing cards, adding and deleting one, fetching a
 * code and fetching key strings for a set of devices. Every method follows the same order. It
 * checks the view, builds a JSON request object and encrypts it with the DES key from
 * UserPreference. It then calls the matching CpuModel method, decrypts the hex reply and parses it
 * into a BaseBean whose data type depends on the endpoint. Success, refusal, a non-200 status and
 * an empty reply each lead to a different view callback, and replies are ignored once the view is
 * gone.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.BaseList
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.CodeHolder
import com.rennovo.xyyd.bean.CpuCardBean
import com.rennovo.xyyd.bean.json.AddCpuCardJson
import com.rennovo.xyyd.bean.json.CpuCodeJson
import com.rennovo.xyyd.bean.json.CpuDataJson
import com.rennovo.xyyd.bean.json.DeleteCardJson
import com.rennovo.xyyd.bean.json.PageJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.CpuModel
import com.rennovo.xyyd.mvp.view.CpuView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class CpuPresenter : BasePresenter<CpuView.View>(), CpuView.Presenter {

    /**
     * Built lazily and then reused by all five requests.
     */
    val model: CpuModel by lazy { CpuModel() }

    override fun getCardList(uid: Int, page: Int, pageSize: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Uses the same PageJson request shape that the category and contact presenters send.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(PageJson(uid, page, pageSize)))
        addSubscription(model.cpuCardList(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        // Decryption runs on whatever thread the model's Observable delivers on;
                        // no scheduler is set here.
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            // A reply text without statusCode triggers lastLogin, and the text is
                            // still handed to Gson afterwards, so the branches below can also run.
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // The list comes wrapped in BaseList and is passed to showCardList as
                            // that wrapper.
                            val baseBean = GsonUtils.fromJson<BaseBean<BaseList<CpuCardBean>>>(result, object : TypeToken<BaseBean<BaseList<CpuCardBean>>>() {}.type)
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
                            // An empty decrypted reply leads to lastLogin instead of showError.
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
     * Adds a card. All six arguments go into AddCpuCardJson in the given order, and a success
     * reply carries a string that is shown as is.
     */
    override fun addCpuCard(uid: Int, card_num: String, lockNum: Int, time: String, is_check: Int, nickname: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // card_num, time and nickname are sent as given; nothing here checks them for being empty.
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddCpuCardJson(uid, card_num, lockNum, time, is_check, nickname)))
        addSubscription(model.addCpuCard(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // Parsed as BaseBean<String>; whatever string the server put in data
                            // is what showSuccess receives.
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
     * Requests a code for the given time and is_check flag. The reply's data must have the
     * CodeHolder shape, whose two fields are split out for the view.
     */
    override fun getCode(uid: Int, time: String, is_check: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CpuCodeJson(uid, time, is_check)))
        addSubscription(model.getCpuCode(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<CodeHolder>>(result, object : TypeToken<BaseBean<CodeHolder>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // Both values come from the same reply, so the code and its
                                    // time reach showCode together.
                                    it.showCode(baseBean.data.cpu_encryption_num, baseBean.data.time)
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
     * Deletes one card by id, using the same DeleteCardJson that FacePresenter sends for its
     * id-based deletions.
     */
    override fun deleteCard(uid: Int, id: Int) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(DeleteCardJson(uid, id)))
        addSubscription(model.deleteCpuCard(uid, info)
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
                                    // Same success path as addCpuCard: the reply's string data
                                    // goes to showSuccess.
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
     * Sends uid and the macIds string in one CpuDataJson. The reply is a list of strings handed
     * unchanged to showLockAesKeys, in the order the server returned them.
     */
    override fun getCpuData(uid: Int, macIds: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(CpuDataJson(uid, macIds)))
        addSubscription(model.getCpuData(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            // List<String> needs the TypeToken so Gson keeps the element type; a
                            // plain class token would lose it.
                            val baseBean = GsonUtils.fromJson<BaseBean<List<String>>>(result, object : TypeToken<BaseBean<List<String>>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showLockAesKeys(baseBean.data)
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
                    // Like the other requests, only a throwable with a cause produces an error
                    // message.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
