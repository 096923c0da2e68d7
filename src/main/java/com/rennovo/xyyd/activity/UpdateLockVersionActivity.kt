package com.rennovo.xyyd.activity

import android.content.Intent
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_update_lock_version.*

/**
 * Firmware of a lock (LockSettingActivity: `version`, `mac`, `bluetooth`, `model`): shows the
 * lock's name, model and firmware version. The server offers no lock firmware to install.
 */
class UpdateLockVersionActivity : BaseActivity() {
    var version: String? = ""
    var mac: String? = ""
    var bluetooth: String? = ""
    var model: String? = ""

    override fun getLayoutId(): Int = R.layout.activity_update_lock_version

    override fun initIntentData(intent: Intent) {
        version = intent.getStringExtra("version")
        mac = intent.getStringExtra("mac")
        bluetooth = intent.getStringExtra("bluetooth")
        model = intent.getStringExtra("model")
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.firmware_upgrade)
        iv_back.setOnClickListener { finish() }
        tv_name.text = bluetooth
        tv_model.text = model
        tv_version.text = version
    }

    override fun showSuccess(msg: String) {}
}
