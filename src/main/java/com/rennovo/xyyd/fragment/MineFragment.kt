/*
 * Builds the user's profile screen. It shows the name, ID and avatar from UserPreference, plus a
 * masked type-1 password that ManagerPresenter fetches for the stored user ID. The fragment
 * registers itself as the presenter's view before making that request. Results return through the
 * ManagerView.View callbacks. Rows on the screen open other activities through goPage.
 */
package com.rennovo.xyyd.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.AboutUsActivity
import com.rennovo.xyyd.activity.LanguageSelectActivity
import com.rennovo.xyyd.activity.ManagerCardActivity
import com.rennovo.xyyd.activity.MessageActivity
import com.rennovo.xyyd.activity.MoreSettingActivity
import com.rennovo.xyyd.activity.SetLockActivity
import com.rennovo.xyyd.activity.UserInfoActivity
import com.rennovo.xyyd.activity.WxBindActivity
import com.rennovo.xyyd.base.BaseFragment
import com.rennovo.xyyd.bean.PassBean
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.ManagerPresenter
import com.rennovo.xyyd.mvp.view.ManagerView
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragment : BaseFragment(), ManagerView.View {

    // Returns a new fragment whose arguments are an empty Bundle.
    companion object {
        fun getInstance() =
            MineFragment().apply {
                arguments = Bundle().apply {
                }
            }
    }

    val presenter: ManagerPresenter by lazy { ManagerPresenter() }
    // Kept after initView so showSuccess can reload the list for the same user.
    private var uid = 0
    private var is_auth=0
    private var pBean: PassBean? = null
    private var avatar = ""
    private var cBean: PassBean? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so a nickname changed elsewhere appears on return. A missing or
        // empty nickname falls back to no_id_user.
        if (!Util.isEmpty(UserPreference.getString(UserPreference.NICKNAME,""))){
            tv_username.text=UserPreference.getString(UserPreference.NICKNAME,"")

        }else{
            tv_username.text=getString(R.string.no_id_user)
        }
     }

    override fun initView() {
        exploreView(naviView)
        // Attached before getPassList so the presenter has a view to deliver the result to.
        presenter.attachView(this)
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.getPassList(uid)
        // The bind row is made visible only for Chinese and an unset BIND flag of 0. Otherwise it
        // keeps the layout's own visibility and has no click listener.
        if (Util.isChinese(requireActivity())){
            if(UserPreference.getInt(UserPreference.BIND,0)==0) {
                fl_wx!!.visibility = View.VISIBLE
                fl_wx!!.setOnClickListener {
                    goPage(WxBindActivity::class.java)
                }
            }
        }
        iv_back.visibility=View.GONE
        // Appends the stored user ID to the id2 text, showing 0 when none is stored.
        tv_userphone.text = getString(R.string.id2)+UserPreference.getInt(UserPreference.USERID, 0)
        avatar =
            UserPreference.getString(UserPreference.AVATAR, "")!!
        if (!Util.isEmpty(avatar)) {
            Util.loadServiceRoundImg(userheadImg, avatar, R.mipmap.welcome_icon)
        }
        // For this exact app name, the language and about rows are hidden.
        if (getString(R.string.app_name)=="云智慧"){
            fl_language.visibility=View.GONE
            rl_us.visibility=View.GONE
        }

        tv_add.setOnClickListener {
            goPage(SetLockActivity::class.java)
        }
        rl_setting.setOnClickListener {
            goPage(MoreSettingActivity::class.java)
        }
        rl_us.setOnClickListener {
            goPage(AboutUsActivity::class.java)
        }
        fl_language.setOnClickListener {
            goPage(LanguageSelectActivity::class.java)
        }
        rl_userinfo.setOnClickListener {
            goPage(UserInfoActivity::class.java)
        }
        fl_mPassword.setOnClickListener { goPage(ManagerCardActivity::class.java) }
        fl_message.setOnClickListener { goPage(MessageActivity::class.java) }

    }

    // Only type 1 entries are used. If several match, the last one sets both the text and pBean.
    // An empty list leaves the previous text unchanged.
    override fun showPass(list: MutableList<PassBean>) {
        list.forEach {
            when (it.type) {
                        1 -> {
                    tv_pwd.text = hidePassword(it.password)
                    pBean = it
                }
            }
        }
    }

    override fun showSuccess(msg: String) {
        // Any success reloads the list, so the shown password reflects the change.
        presenter.getPassList(uid)
    }

    override fun showError(msg: String) {
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    // Masks a six-character password, keeping only its first character visible
    private fun hidePassword(pass: String): String {
        // For example, "123456" becomes "1*****", while a five-character input is returned
        // unchanged.
        if (pass.length != 6) {
            return pass
        }
        val sbf = StringBuffer()
        for (index in 0 until 6) {
            if (index < 1) {
                sbf.append(pass[index])
            } else {
                sbf.append("*")
            }
        }
        return sbf.toString()
    }

}
