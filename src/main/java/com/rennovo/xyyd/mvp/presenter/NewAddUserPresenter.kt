/*
 * Creates either a new lock user or a secondary admin through NewAddUserModel. The shorter
 * newAddUser overload forwards to the full one, so both build the same NewAddUserJson. Each
 * request is turned into JSON, DES-CBC encoded with the key from UserPreference.DES_KEY and sent
 * with the uid. The hex reply is decoded with that key. Adding a user expects a WXPayBean and
 * calls showPay; adding a secondary admin expects a String and calls showSuccess.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.WXPayBean
import com.rennovo.xyyd.bean.json.AddSecondaryAdminJson
import com.rennovo.xyyd.bean.json.NewAddUserJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.NewAddUserModel
import com.rennovo.xyyd.mvp.view.NewAddUserView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

class NewAddUserPresenter : BasePresenter<NewAddUserView.View>(), NewAddUserView.Presenter {

    /**
     * Created lazily on first use.
     */
    val model: NewAddUserModel by lazy { NewAddUserModel() }

    override fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                            fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                            big_lock_ids: String, floor: String) {
        // The three empty strings fill week_days, day_start_time and day_end_time, so a user added
        // this way carries no weekly schedule values. big_lock_ids and floor come last, matching
        // the full overload's order.
        newAddUser(uid, mobile, start_time, end_time, is_face, lock_id, card_power, fingerprint_power, power_password,
                mobile_password_power, type, note, "", "", "", big_lock_ids, floor)
    }

    override fun newAddUser(uid: Int, mobile: String, start_time: Int, end_time: Int, is_face: Int, lock_id: Int, card_power: Int,
                            fingerprint_power: Int, power_password: Int, mobile_password_power: Int, type: Int, note: String,
                            week_days: String, day_start_time: String, day_end_time: String, big_lock_ids: String, floor: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // All seventeen values go into NewAddUserJson positionally; swapping two Int or two String
        // arguments still compiles but sends the wrong fields.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(NewAddUserJson(uid, mobile, start_time, end_time, is_face, lock_id, card_power, fingerprint_power,
                power_password, mobile_password_power, type, note, week_days, day_start_time, day_end_time, big_lock_ids, floor)))
        val disposable = model.newAddUser(uid, data)
                .subscribe({
                    // If the view is null when the reply arrives, the reply is ignored.
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            // A decoded body without the "statusCode" substring calls lastLogin,
                            // and parsing below still runs.
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // A successful add returns pay data, not a message; it is handed to
                            // showPay.
                            val bean = GsonUtils.fromJson<BaseBean<WXPayBean>>(jsStr, object : TypeToken<BaseBean<WXPayBean>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showPay(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        // Failures without a cause produce no message.
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }

    override fun addSecondaryAdmin(uid: Int, mobile: String, lock_id: Int, note: String) {
        checkViewAttached()
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        // Only uid, mobile, lock_id and note are passed to AddSecondaryAdminJson.
        val data = DesCbcUtil.encode(key!!, GsonUtils.toJson(AddSecondaryAdminJson(uid, mobile, lock_id, note)))
        val disposable = model.addSecondaryAdmin(uid, data)
                .subscribe({
                    mRootVIew?.run {
                        val jsStr = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(it))
                        LogUtil.i("api", "+++++++$jsStr")
                        if (!Util.isEmpty(jsStr)) {
                            if (!jsStr.contains("statusCode")) {
                                lastLogin()
                            }
                            // data is read as a String and shown through showSuccess.
                            val bean = GsonUtils.fromJson<BaseBean<String>>(jsStr, object : TypeToken<BaseBean<String>>() {}.type)
                            if (bean.statusCode == 200) {
                                if (bean.errno == StatusCode.API_SUCCESS) {
                                    showSuccess(bean.data)
                                } else {
                                    showError(bean.errmsg)
                                }
                            } else {
                                showError("服务器出错！")
                            }
                        } else {
                            lastLogin()
                        }
                    }
                }, {
                    mRootVIew?.run {
                        if (it.cause != null) {
                            showError(throwException(it.cause!!))
                        }
                    }
                })
        addSubscription(disposable)
    }
}
