package com.rennovo.xyyd.activity

import android.content.Intent

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.bean.Device
import com.rennovo.xyyd.utils.Util

import kotlinx.android.synthetic.main.activity_result.*

/**
 * Why a user's lock cannot be opened now. Extras: "device" (the lock) and "result", its
 * manageStatus outside 1, 2 and 5 (as DeviceListAdapter reads it: 3 expired, 4 not yet valid).
 */
class ResultActivity : BaseActivity() {
    var device: Device? = null
    var status = 0

    override fun getLayoutId(): Int = R.layout.activity_result

    override fun initIntentData(intent: Intent) {
        device = intent.getSerializableExtra("device") as Device?
        status = intent.getIntExtra("result", 0)
    }

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_tittle.text = when {
            device == null -> getString(R.string.open_result)
            !Util.isEmpty(device!!.note) -> device!!.note
            else -> device!!.bluetooth
        }
        tv_result.text = getString(R.string.open_lock_fail) + "，" + getString(
            when (status) {
                3 -> R.string.out_of_date
                4 -> R.string.not_now
                else -> R.string.no_power
            }
        )
    }

    override fun showSuccess(msg: String) {
    }
}
