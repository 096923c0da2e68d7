/*
 * Signs a user in with mobile and password and stores the session. The button checks that both
 * fields are filled and calls the login presenter. loginSuccess writes the reply's fields to
 * UserPreference, opens MainActivity and closes the login screens. showError only cancels the
 * progress dialog and shows the message, leaving the form as it was. The presenter is attached in
 * initView and detached in onDestroy.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.UserInfo
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.LoginPresenter
import com.rennovo.xyyd.mvp.view.LoginView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_pswd_login.*

/**
 * Sign-in with mobile and password. The reply's user is stored where the rest of the app reads it
 * (the same keys DeivceFragment.refreshUserInfo keeps up to date, plus the token and DES key every
 * call needs), then MainActivity opens and MyApp.closeLoginActivity closes this screen.
 */
class PswdLoginActivity : BaseActivity(), LoginView.View {

    val presenter by lazy { LoginPresenter() }

    override fun getLayoutId(): Int = R.layout.activity_pswd_login

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)
        tv_login.setOnClickListener {
            // The mobile is trimmed, but the password is sent exactly as typed, spaces included.
            val mobile = et_phone.text.toString().trim()
            val password = et_pwd.text.toString()
            if (Util.isEmpty(mobile) || Util.isEmpty(password)) {
                Toast.makeText(this, getString(R.string.pswd_login_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            closeKeyBord(et_pwd, this)
            showProgressDialog("")
            presenter.login(mobile, password)
        }
    }

    override fun loginSuccess(info: UserInfo) {
        cancelProgressDialog()
        // uid comes back as a string and is parsed here, so it must be a plain decimal number or
        // parseInt throws.
        UserPreference.putInt(UserPreference.USERID, Integer.parseInt(info.uid))
        UserPreference.putString(UserPreference.TOKEN, info.token)
        UserPreference.putString(UserPreference.DES_KEY, info.des_key)
        UserPreference.putString(UserPreference.MOBILE, info.mobile)
        UserPreference.putString(UserPreference.OPENID, info.open_id)
        // KEY is the MD5 of open_id, four underscores and uid; for open_id "abc" and uid "7" the
        // hashed text is "abc____7".
        UserPreference.putString(UserPreference.KEY, Util.encodeMd5(info.open_id + "____" + info.uid))
        UserPreference.putString(UserPreference.NICKNAME, info.nickname)
        UserPreference.putString(UserPreference.REALNAME, info.user_name)
        UserPreference.putString(UserPreference.AVATAR, info.avatar)
        UserPreference.putInt(UserPreference.ISAUTH, info.is_auth)
        UserPreference.putString(UserPreference.CASH, info.cash_money)
        // WX is set to 1 only when union_id is present; it is not reset here otherwise, so an
        // earlier value stays.
        if (!Util.isEmpty(info.union_id)) {
            UserPreference.putInt(UserPreference.WX, 1)
        }
        goPage(MainActivity::class.java)
        MyApp.instance!!.closeLoginActivity()
    }

    override fun showError(msg: String) {
        cancelProgressDialog()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun showSuccess(msg: String) {}

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }
}
