package com.rennovo.xyyd.fragment

import com.rennovo.xyyd.R
import com.rennovo.xyyd.activity.AddDeviceSelectActivity
import com.rennovo.xyyd.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_tool.*

/** The tool tab: adding a device, the page MainActivity's tool tab opens. */
class ToolFragment : BaseFragment() {

    companion object {
        fun getInstance() = ToolFragment()
    }

    override fun getLayoutId(): Int = R.layout.fragment_tool

    override fun initView() {
        exploreView(naviView)
        tv_add.setOnClickListener { goPage(AddDeviceSelectActivity::class.java) }
    }
}
