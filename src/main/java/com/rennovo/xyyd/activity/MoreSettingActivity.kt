/*
 * A confirmation dialog guards sign-out. Only the positive button calls
 * MyApp.finishAllActivityAndReLogin, while the negative button just closes the dialog.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_more_setting.*

/** Signing out: the stored account is cleared and the sign-in screen opens. */
class MoreSettingActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_more_setting

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_logout.setOnClickListener {
            // Nothing is cleared until the user confirms, so dismissing the dialog keeps the
            // session as it was.
            AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.more_setting_logout_hint)
                .setPositiveButton(R.string.sure) { _, _ -> MyApp.instance!!.finishAllActivityAndReLogin() }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    override fun showSuccess(msg: String) {}
}
