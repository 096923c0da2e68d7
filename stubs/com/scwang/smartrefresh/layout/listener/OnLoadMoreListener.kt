// Stand-in for the SmartRefreshLayout library: called when a pull up (or autoLoadMore) starts loading more.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

fun interface OnLoadMoreListener {
    fun onLoadMore(refreshLayout: RefreshLayout)
}
