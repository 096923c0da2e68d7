package com.rennovo.xyyd.fragment

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseFragment

// SKELETON: to be written
class FunctionFragment : BaseFragment() {
    companion object { fun getInstance() = FunctionFragment() }
    override fun getLayoutId(): Int = R.layout.fragment_mine
    override fun initView() {}
}
