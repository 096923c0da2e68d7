/*
 * Sends a mobile number and password through LoginModel and parses the reply string as it arrives
 * into a BaseBean<UserInfo?> for LoginView.View. A status of 200 with errno equal to
 * StatusCode.API_SUCCESS and non-null data reaches loginSuccess. Any other outcome shows an error,
 * as long as the view is still attached.
 */
package com.rennovo.xyyd.mvp.presenter

import com.google.gson.reflect.TypeToken
import com.rennovo.xyyd.base.BaseBean
import com.rennovo.xyyd.base.rxjava.BasePresenter
import com.rennovo.xyyd.base.rxjava.exception.StatusCode
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.mvp.model.LoginModel
import com.rennovo.xyyd.mvp.view.LoginView
import com.rennovo.xyyd.utils.GsonUtils
import com.rennovo.xyyd.utils.LogUtil

/** Sign-in; the reply is plain JSON (no key is known yet), read like APPPresenter's. */
class LoginPresenter : BasePresenter<LoginView.View>(), LoginView.Presenter {

    val model: LoginModel by lazy { LoginModel() }

    override fun login(mobile: String, password: String) {
        checkViewAttached()
        addSubscription(model.login(mobile, password)
                .subscribe({ result ->
                    mRootVIew?.let {
                        LogUtil.i("api", "+++++++" + result)
                        val bean = GsonUtils.fromJson<BaseBean<UserInfo?>>(result, object : TypeToken<BaseBean<UserInfo?>>() {}.type)
                        if (bean.statusCode == 200) {
                            // Data must also be non-null, because loginSuccess takes a non-null
                            // UserInfo; a success errno with null data shows errmsg instead.
                            if (bean.errno == StatusCode.API_SUCCESS && bean.data != null) {
                                it.loginSuccess(bean.data!!)
                            } else {
                                it.showError(bean.errmsg)
                            }
                        } else {
                            // Any status other than 200 shows this fixed server-error text,
                            // whatever errno holds.
                            it.showError("服务器出错！")
                        }
                    }
                }, { t: Throwable ->
                    mRootVIew?.showError(throwException(t.cause ?: t))
                }))
    }
}
