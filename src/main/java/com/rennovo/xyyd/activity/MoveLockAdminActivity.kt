package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.MyApp
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.constants.UserPreference
import com.rennovo.xyyd.mvp.presenter.AbandonLockPresenter
import com.rennovo.xyyd.mvp.view.AbandonLockView
import kotlinx.android.synthetic.main.activity_move_lock_admin.*

/**
 * Hands a lock (LockSettingActivity: `mac_id`) over: once the admin password checks out, this
 * account gives up the lock's admin rights, so the new admin can add the lock. Back to the home
 * screen afterwards, as after giving up the rights in the settings.
 */
class MoveLockAdminActivity : BaseActivity(), AbandonLockView.View {
    val presenter by lazy { AbandonLockPresenter() }
    var uid = 0
    var mac_id: String? = ""

    override fun getLayoutId(): Int = R.layout.activity_move_lock_admin

    override fun initIntentData(intent: Intent) {
        mac_id = intent.getStringExtra("mac_id")
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.move_admin)
        iv_back.setOnClickListener { finish() }
        uid = UserPreference.getInt(UserPreference.USERID, 0)
        presenter.attachView(this)
        tv_confirm.setOnClickListener {
            closeKeyBord(et_pwd, this)
            showProgressDialog("")
            presenter.abandonLock(uid, mac_id ?: "", et_pwd.text.toString().trim())
        }
    }

    override fun abandonSuccess() {
        cancelProgressDialog()
        MyApp.instance!!.disConnectBle()
        goPage(MainActivity::class.java)
    }

    override fun showSuccess(msg: String) {
        cancelProgressDialog()
    }

    override fun showError(msg: String) {
        super.showError(msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
