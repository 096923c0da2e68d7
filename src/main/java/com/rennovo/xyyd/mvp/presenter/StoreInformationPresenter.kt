/*
 * Loads the store details for a user and shows them in a StoreInformationView.View. The
 * OnlyUidJson request is encrypted with DesCbcUtil under the DES key from UserPreference and sent
 * with uid through StoreInformationModel. The hex reply is decrypted with the same key and parsed
 * as BaseBean<HotelInfoBean>.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.HotelInfoBean
import com.rennovo.xyyd.bean.json.OnlyUidJson
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.model.StoreInformationModel
import com.rennovo.xyyd.mvp.view.StoreInformationView
import com.rennovo.xyyd.utils.ByteTool
import com.rennovo.xyyd.utils.DesCbcUtil
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil
import com.rennovo.xyyd.utils.Util

import io.reactivex.functions.Consumer

class StoreInformationPresenter : BasePresenter<StoreInformationView.View>(), StoreInformationView.Presenter {

    /**
     * Created lazily on the first getInfo call.
     */
    val model: StoreInformationModel by lazy { StoreInformationModel() }

    override fun getInfo(uid: Int) {
        checkViewAttached()
        // The key is captured once so decryption matches encryption; the !! throws before sending
        // if getString returns null.
        val key = UserPreference.getString(UserPreference.DES_KEY, "")
        val info = DesCbcUtil.encode(key!!, GsonUtils.toJson(OnlyUidJson(uid)))
        addSubscription(model.getInfo(uid, info)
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
                            val baseBean = GsonUtils.fromJson<BaseBean<HotelInfoBean>>(result, object : TypeToken<BaseBean<HotelInfoBean>>() {}.type)
                            if (baseBean.statusCode == 200) {
                                if (baseBean.errno == StatusCode.API_SUCCESS) {
                                    it.showHotelInfo(baseBean.data)
                                } else {
                                    // A non-success errno goes to showNotMember with the server's
                                    // errmsg instead of showError; only a statusCode other than
                                    // 200 uses showError here.
                                    it.showNotMember(baseBean.errmsg)
                                }
                            } else {
                                it.showError("服务器出错！")
                            }
                        } else {
                            it.lastLogin()
                        }
                    }
                }, Consumer {
                    // Only a throwable with a cause is shown, as text from throwException;
                    // otherwise the failure is silent.
                    mRootVIew?.let { v ->
                        it?.cause?.let { it1 -> v.showError(throwException(it1)) }
                    }
                }))
    }
}
