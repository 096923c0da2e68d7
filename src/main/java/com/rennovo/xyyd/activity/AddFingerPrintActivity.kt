/*
 * Shows the add-fingerprint layout with its title set; it reads no intent data and does nothing on
 * success callbacks.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.TextView

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity

class AddFingerPrintActivity: BaseActivity() {
    override fun initView() {
        findViewById<TextView>(R.id.tv_tittle).text = getString(R.string.add_finger_print)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_finger_print
    }

    override fun initIntentData(intent: Intent) {
    }

    override fun showSuccess(msg: String) {
    }

}
