// Stand-in for the SmartRefreshLayout library's ClassicsFooter: a text line below the content that names the load-more state.
package com.scwang.smartrefresh.layout.footer

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smartrefresh.layout.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

// The labels are read when a state is shown, so a subclass may replace them in its init block.
open class ClassicsFooter(context: Context?) : TextView(context) {
    protected var mTextPulling = "上拉加载更多"
    protected var mTextRelease = "释放立即加载"
    protected var mTextLoading = "正在加载…"
    protected var mTextRefreshing = "正在刷新…"
    protected var mTextFinish = "加载完成"
    protected var mTextFailed = "加载失败"
    protected var mTextNothing = "没有更多数据了"
    private var spinnerStyle = SpinnerStyle.Scale

    init {
        gravity = Gravity.CENTER
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
    }

    // Kept for callers; this footer only ever appears below the content, whatever the style.
    fun setSpinnerStyle(style: SpinnerStyle): ClassicsFooter {
        spinnerStyle = style
        return this
    }

    internal fun show(state: RefreshState) {
        text = when (state) {
            RefreshState.Release -> mTextRelease
            RefreshState.Working -> mTextLoading
            RefreshState.Finish -> mTextFinish
            RefreshState.Nothing -> mTextNothing
            else -> mTextPulling
        }
    }
}
