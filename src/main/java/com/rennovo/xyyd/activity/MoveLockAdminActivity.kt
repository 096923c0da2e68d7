package com.rennovo.xyyd.activity

import android.content.Intent
import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseActivity

// SKELETON: to be written
class MoveLockAdminActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_web
    override fun initView() {}
    override fun initIntentData(intent: Intent) {}
    override fun showSuccess(msg: String) {}
}
