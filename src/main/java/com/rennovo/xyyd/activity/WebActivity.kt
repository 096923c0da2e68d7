/*
 * Shows a web page, whose address comes from the "url" intent extra, in a WebView with a back
 * button and a title bar. JavaScript and DOM storage are on and file access is off. initView loads
 * url!!, so url must already hold a value by then.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity(){

    // Replaced by the "url" extra. getStringExtra gives null when the extra is absent, and the
    // url!! in initView then throws.
    var url: String? = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_web
    }

    override fun initIntentData(intent: Intent) {
        url = intent.getStringExtra("url")
    }

    override fun showSuccess(msg: String) {
    }

    override fun initView() {

        extendView(naviView)

        iv_back.setOnClickListener {
            finish()
        }
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false // 禁用文件访问权限
        settings.allowFileAccessFromFileURLs = false // 禁用通过文件URL访问文件
        settings.allowUniversalAccessFromFileURLs = false // 禁用所有源的文件访问

        settings.savePassword = false

        // Drops any objects registered under these names, so page scripts cannot call them through
        // this WebView.
        web.removeJavascriptInterface("searchBoxJavaBridge_")
        web.removeJavascriptInterface("accessibility")
        web.removeJavascriptInterface("accessibilityTraversal")

        web.loadUrl(url!!)

        web.webChromeClient = object : WebChromeClient(){
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                tv_title.text = title
            }
        }
        // Takes whatever title the WebView holds right after loadUrl starts. onReceivedTitle above
        // later replaces it with each title the page reports.
        tv_title.text = web.title
    }
}
