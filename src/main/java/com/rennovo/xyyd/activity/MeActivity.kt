/*
 * Shows the signed-in user's profile screen. It reads the user id, avatar, nickname, bind flag and
 * cash from UserPreference, and wires each row to open another screen. initView attaches the
 * presenter before asking it for the password list. The presenter answers through showPass,
 * showError or showSuccess, and showSuccess asks for the list again with the same uid. onResume
 * rereads the nickname and cash each time the screen comes back, so values changed on other
 * screens appear without rebuilding the view.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.ManagerPresenter
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.fragment_mine.*

class MeActivity : BaseActivity(), ManagerView.View {


    override fun initIntentData(intent: Intent) {
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    // Created lazily on first use. initView attaches this view before the first request so the
    // presenter's callbacks reach this screen.
    val presenter by lazy { ManagerPresenter() }
    // Filled in initView from preferences. If no id is stored it is 0, and that 0 is still sent to
    // getPassList and shown after the id label.
    private var uid = 0
    // Holds the last type-1 entry seen by showPass.
    private var pBean: PassBean? = null
    private var cBean: PassBean? = null

    private var avatar = ""

    override fun initView() {
        extendView(naviView)
        presenter.attachView(this)

        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getPassList(uid)

        // The WeChat-bind row is shown only for a Chinese locale with BIND still 0. Otherwise it
        // keeps the visibility set in the layout.
        if (Util.isChinese(this) && UserPreference.getInt(UserPreference.BIND, 0) == 0) {
            fl_wx.visibility = View.VISIBLE
            fl_wx.setOnClickListener {
                goPage(WxBindActivity::class.java)
            }
        }
        tv_userphone.text = getString(R.string.id2) + UserPreference.getInt(UserPreference.USERID, 0)
        // The !! throws if getString returns null. An empty avatar skips image loading, so the
        // layout's default image stays.
        avatar = UserPreference.getString(UserPreference.AVATAR, "")!!
        if (!Util.isEmpty(avatar)) {
            Util.loadServiceRoundImg(userheadImg, avatar, R.mipmap.welcome_icon)
        }
        // When the app name resource equals this literal, the language and about rows are hidden,
        // so their click listeners below never fire.
        if (getString(R.string.app_name) == "云智慧") {
            fl_language.visibility = View.GONE
            rl_us.visibility = View.GONE
        }
        tv_add.setOnClickListener {
            goPage(SetLockActivity::class.java)

        }
        rl_setting.setOnClickListener {
            goPage(MoreSettingActivity::class.java)
        }

        rl_us.setOnClickListener {  goPage(AboutUsActivity::class.java) }
        fl_language.setOnClickListener {
            goPage(LanguageSelectActivity::class.java)
        }
        rl_userinfo.setOnClickListener {
            goPage(UserInfoActivity::class.java)

        }
        fl_mPassword.setOnClickListener {
            goPage(ManagerCardActivity::class.java)
        }
        fl_message.setOnClickListener {
            goPage(MessageActivity::class.java)

        }
        iv_back.setOnClickListener { finish() }
    }

    // Only entries with type 1 affect the screen. With several of them, the last one wins both the
    // text and pBean. An empty list leaves the previous text in place.
    override fun showPass(list: MutableList<PassBean>) {
        list.forEach {
            when (it.type) {
                1 -> {
                    tv_pwd.text = hidePassword(it.password)
                    pBean = it
                }
                else -> {
                }
            }
        }
    }

    override fun showError(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // Any success from the presenter reloads the password list rather than patching the shown
    // value.
    override fun showSuccess(msg: String) {
        presenter.getPassList(uid)
    }

    override fun onResume() {
        super.onResume()
        // Reread on every resume so a nickname edited elsewhere shows. An empty value falls back
        // to the no_id_user string.
        if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME, ""))) {
            tv_username.text = UserPreference.getString(UserPreference.NICKNAME, "")
        } else {
            tv_username.text = getString(R.string.no_id_user)
        }
        // The pay row is shown only for a Chinese locale. The cash string is shown as stored,
        // followed by the yuan sign.
        if (Util.isChinese(this)) {
            val string = UserPreference.getString(UserPreference.CASH, "")
            fl_pay.visibility = View.VISIBLE
            tv_pay.text = "${string}元"
            fl_pay.setOnClickListener {
                goPage(PayActivity::class.java)

            }
        }
    }

    // Keeps only the first character of a six-character password visible
    private fun hidePassword(pass: String): String {
        // Any other length comes back unchanged, for example "12345" stays "12345". "123456"
        // becomes "1*****".
        if (pass.length != 6) {
            return pass
        } else {
            val sb = StringBuffer()
            var i = 0
            while (i < 6) {
                if (i < 1) {
                    sb.append("" + pass[i])
                } else {
                    sb.append("*")
                }
                i++
            }
            return sb.toString()
        }
    }

}
