package com.rennovo.xyyd.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_lock_qr_deal.*

/**
 * A lock's QR code, opened from the device list's scan button once Bluetooth, location and camera
 * are allowed. The build has no QR decoder, so the code printed under the QR (the lock's MAC) is
 * typed in; a valid one goes on to adding the lock, where it is found nearby over Bluetooth.
 */
class LockQrDealActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_lock_qr_deal

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_sure.setOnClickListener {
            val code = et_code.text.toString().replace(":", "").trim()
            if (!code.matches(Regex("[0-9A-Fa-f]{12}"))) {
                Toast.makeText(this, getString(R.string.lock_qr_invalid), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val bundle = Bundle()
            bundle.putInt("type", AddLockActivity.TYPE_LOCK)
            goPage(AddLockActivity::class.java, bundle)
            finish()
        }
    }

    override fun showSuccess(msg: String) {}
}
