/*
 * Shows the signed-in user's avatar, nickname, id and mobile straight from UserPreference, with no
 * server call.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.utils.Util
import kotlinx.android.synthetic.main.activity_user_info.*

/** The signed-in user's profile as stored at sign-in and on each refresh of the device list. */
class UserInfoActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_user_info

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        val avatar = UserPreference.getString(UserPreference.AVATAR, "")!!
        // With no stored avatar, the layout's own image stays.
        if (!Util.isEmpty(avatar)) {
            Util.loadServiceRoundImg(userheadImg, avatar, R.mipmap.welcome_icon)
        }
        val nickname = UserPreference.getString(UserPreference.NICKNAME, "")
        // An empty nickname shows a placeholder label instead.
        tv_nickname.text = if (Util.isEmpty(nickname)) getString(R.string.no_id_user) else nickname
        // Shows 0 when no user id is stored.
        tv_uid.text = UserPreference.getInt(UserPreference.USERID, 0).toString()
        // An absent mobile shows as empty.
        tv_mobile.text = UserPreference.getString(UserPreference.MOBILE, "")
    }

    override fun showSuccess(msg: String) {}
}
