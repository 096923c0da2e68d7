// Stand-in for the SmartRefreshLayout library: called when a pull down (or autoRefresh) starts a refresh.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

fun interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
