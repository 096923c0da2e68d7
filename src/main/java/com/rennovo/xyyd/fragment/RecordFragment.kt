package com.rennovo.xyyd.fragment

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseFragment

// SKELETON: to be written
class RecordFragment : BaseFragment() {
    companion object { fun getInstance() = RecordFragment() }
    override fun getLayoutId(): Int = R.layout.fragment_mine
    override fun initView() {}
}
