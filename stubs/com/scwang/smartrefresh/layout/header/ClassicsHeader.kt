// Stand-in for the SmartRefreshLayout library's ClassicsHeader: a text line above the content that names the refresh state.
package com.scwang.smartrefresh.layout.header

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smartrefresh.layout.RefreshState

// The labels are read when a state is shown, so a subclass may replace them in its init block.
open class ClassicsHeader(context: Context?) : TextView(context) {
    protected var mTextPulling = "下拉可以刷新"
    protected var mTextRelease = "释放立即刷新"
    protected var mTextRefreshing = "正在刷新…"
    protected var mTextFinish = "刷新完成"

    init {
        gravity = Gravity.CENTER
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
    }

    internal fun show(state: RefreshState) {
        text = when (state) {
            RefreshState.Release -> mTextRelease
            RefreshState.Working -> mTextRefreshing
            RefreshState.Finish -> mTextFinish
            else -> mTextPulling
        }
    }
}
