/*
 * Sends a WeChat authorisation request from the bind button. Nothing in this screen waits for or
 * reads the answer; it only checks that WeChat is installed before sending.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.widget.Toast
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_wx_bind.*

/** Binding WeChat: asks WeChat to authorise this app; without WeChat on the phone it says so. */
class WxBindActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_wx_bind

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        tv_bind.setOnClickListener {
            // A new API object is made on each tap, with a null app id.
            val api = WXAPIFactory.createWXAPI(this, null)
            if (!api.isWXAppInstalled) {
                Toast.makeText(this, getString(R.string.wx_not_installed), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            api.sendReq(SendAuth.Req().apply {
                // The state value "bind" is returned with WeChat's reply, so the reply's handler
                // can tell a bind request from other requests.
                scope = "snsapi_userinfo"
                state = "bind"
            })
        }
    }

    override fun showSuccess(msg: String) {}
}
