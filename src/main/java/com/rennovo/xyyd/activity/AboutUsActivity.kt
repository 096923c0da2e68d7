/*
 * Fills the about screen's version text from this package's PackageManager info.
 */
package com.rennovo.xyyd.activity

import android.content.Intent
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity
import kotlinx.android.synthetic.main.activity_about_us.*

/** The app's name and version. */
class AboutUsActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_about_us

    override fun initIntentData(intent: Intent) {}

    override fun initView() {
        extendView(naviView)
        iv_back.setOnClickListener { finish() }
        val info = packageManager.getPackageInfo(packageName, 0)
        // versionCode is deprecated and is read only when versionName is null; a null name with
        // code 12 shows "12".
        @Suppress("DEPRECATION")
        tv_version.text = getString(R.string.about_us_version, info.versionName ?: info.versionCode.toString())
    }

    override fun showSuccess(msg: String) {}
}
