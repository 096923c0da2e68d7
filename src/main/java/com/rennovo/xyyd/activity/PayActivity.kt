package com.rennovo.xyyd.activity

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.rennovo.xyyd.constants.UserPreference
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_pay.*

/**
 * The account balance (CASH, as MeActivity shows it) and WeChat pay. No pay order is served and
 * WeChat cannot be reached, so a payment ends unpaid.
 */
class PayActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_pay

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_cash.text = getString(R.string.pay_cash, UserPreference.getString(UserPreference.CASH, ""))
        tv_pay.setOnClickListener {
            val reason = if (WXAPIFactory.createWXAPI(this, null).isWXAppInstalled) "" else getString(R.string.wx_not_installed) + "，"
            tv_status.visibility = View.VISIBLE
            tv_status.text = reason + getString(R.string.pay_unpaid)
            Toast.makeText(this, tv_status.text, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showSuccess(msg: String) {}
}
