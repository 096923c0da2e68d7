package com.rennovo.xyyd.activity

import android.content.Intent
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_finger.*

/**
 * The fingerprint page of the lock menu (action 22): opened with no extras, it only shows how a
 * finger is put on the lock's reader.
 */
class FingerActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_finger
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun initView() {
        extendView(naviView)
        tv_title.text = getString(R.string.finger_print)
        iv_back.setOnClickListener { finish() }
    }

    override fun showSuccess(msg: String) {
    }
}
