package com.rennovo.xyyd.fragment

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseFragment

// SKELETON: to be written
class ToolFragment : BaseFragment() {
    companion object { fun getInstance() = ToolFragment() }
    override fun getLayoutId(): Int = R.layout.fragment_mine
    override fun initView() {}
}
