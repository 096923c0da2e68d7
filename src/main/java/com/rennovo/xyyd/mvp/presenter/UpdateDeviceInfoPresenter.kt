/*
 * Saves edited lock details for a user and reports the outcome to an UpdateDeviceInfoView.View.
 * The fields are placed in one SetLockDataJson, encrypted with DesCbcUtil under the DES key from
 * UserPreference, and sent with uid through UpdateDeviceInfoModel. The hex reply is decrypted with
 * the same key and read as BaseBean<String>.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.json.SetLockDataJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.UpdateDeviceInfoModel
import com.rennovo.xyyd.mvp.view.UpdateDeviceInfoView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class UpdateDeviceInfoPresenter : BasePresenter<UpdateDeviceInfoView.View>(), UpdateDeviceInfoView.Presenter {

    /**
     * Created lazily on the first save.
     */
    val model: UpdateDeviceInfoModel by lazy { UpdateDeviceInfoModel() }

    /**
     * All eight values go into SetLockDataJson in parameter order; this method does not check any
     * of them.
     */
    override fun setLockDta(uid: Int, mac_id: String, note: String, img: String, notice: String, cover: String, room_desc: String, room_category_id: Int) {
        checkViewAttached()
        // The key is captured for decryption; the !! throws before sending if getString returns
        // null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(SetLockDataJson(uid, mac_id, note, img, notice, cover, room_desc, room_category_id)))
        addSubscription(model.setLockDta(uid, info)
                .subscribe(Consumer { s ->
                    mRootVIew?.let {
                        val result = DesCbcUtil.decode(key, ByteTool.hexStringToBytes(s))
                        LogUtil.i("api", "+++++++" + result)
                        // An empty decrypted reply calls lastLogin; a non-empty one without the
                        // text statusCode also calls lastLogin before parsing.
                        if (!Util.isEmpty(result)) {
                            if (!result.contains("statusCode")) {
                                it.lastLogin()
                            }
                            val baseBean = GsonUtils.fromJson<BaseBean<String>>(result, object : TypeToken<BaseBean<String>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    // The reply's data string is ignored; success needs statusCode
                                    // 200 and errno API_SUCCESS.
                                    it.setSuccess()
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
                    // Only a throwable with a cause produces an error message.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
