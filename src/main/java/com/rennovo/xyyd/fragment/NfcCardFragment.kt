package com.rennovo.xyyd.fragment

import com.rennovo.xyyd.R
import com.rennovo.xyyd.base.BaseFragment

// SKELETON: to be written
class NfcCardFragment : BaseFragment() {
    companion object { fun getInstance() = NfcCardFragment() }
    override fun getLayoutId(): Int = R.layout.fragment_mine
    override fun initView() {}
}
