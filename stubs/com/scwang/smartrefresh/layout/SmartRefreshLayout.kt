// Stand-in for the SmartRefreshLayout library: a vertical layout around one content view; a pull down past the content's top refreshes, a pull up past its end loads more.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

internal enum class RefreshState { Pulling, Release, Working, Finish, Nothing }

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), RefreshLayout {

    private var content: View? = null
    private var header: ClassicsHeader? = null
    private var footer: ClassicsFooter? = null
    private var refreshListener: OnRefreshListener? = null
    private var loadMoreListener: OnLoadMoreListener? = null
    private var enableRefresh = true
    private var enableLoadMore = true
    private var noMoreData = false
    private var primaryColor: Int? = null
    private var refreshing = false
    private var loading = false
    private var drag = 0 // 1 while pulling down, -1 while pulling up
    private var downY = 0f
    private var startY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold = 60 * resources.displayMetrics.density
    private val hide = Runnable {
        if (drag == 0 && !refreshing) header?.visibility = GONE
        if (drag == 0 && !loading) footer?.visibility = GONE
    }
    private val endRefresh = Runnable {
        if (refreshing) {
            refreshing = false
            header?.show(RefreshState.Finish)
            postDelayed(hide, 300)
        }
    }
    private val endLoadMore = Runnable {
        if (loading) {
            loading = false
            footer?.show(if (noMoreData) RefreshState.Nothing else RefreshState.Finish)
            postDelayed(hide, 300)
        }
    }

    init {
        orientation = VERTICAL
    }

    // The content fills what the header and footer leave, so both stay on screen when shown.
    override fun onFinishInflate() {
        super.onFinishInflate()
        content = getChildAt(0)?.also {
            val lp = it.layoutParams as LayoutParams
            lp.height = 0
            lp.weight = 1f
            it.layoutParams = lp
        }
    }

    fun setRefreshHeader(header: ClassicsHeader): SmartRefreshLayout {
        this.header?.let { removeView(it) }
        this.header = header
        header.visibility = GONE
        primaryColor?.let { header.setBackgroundColor(it) }
        addView(header, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return this
    }

    fun setRefreshFooter(footer: ClassicsFooter): SmartRefreshLayout {
        this.footer?.let { removeView(it) }
        this.footer = footer
        footer.visibility = GONE
        primaryColor?.let { footer.setBackgroundColor(it) }
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return this
    }

    fun setPrimaryColorsId(colorId: Int): SmartRefreshLayout {
        val color = ContextCompat.getColor(context, colorId)
        primaryColor = color
        header?.setBackgroundColor(color)
        footer?.setBackgroundColor(color)
        return this
    }

    fun setEnableRefresh(enabled: Boolean): SmartRefreshLayout {
        enableRefresh = enabled
        return this
    }

    fun setEnableLoadMore(enabled: Boolean): SmartRefreshLayout {
        enableLoadMore = enabled
        return this
    }

    /**
     * Only the flag is set, so a footer already on screen keeps its text until the next pull or
     * finish; the library's setNoMoreData changes a shown footer's text at once.
     */
    fun setNoMoreData(noMoreData: Boolean): SmartRefreshLayout {
        this.noMoreData = noMoreData
        return this
    }

    fun setOnRefreshListener(listener: OnRefreshListener): SmartRefreshLayout {
        refreshListener = listener
        return this
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener): SmartRefreshLayout {
        loadMoreListener = listener
        return this
    }

    /** Shows the header refreshing and calls the refresh listener, as a full pull down does. */
    fun autoRefresh(): Boolean {
        // Unlike the library's autoRefresh, which refuses while refreshing is disabled, this one
        // ignores setEnableRefresh(false); the header also appears at once, with no opening
        // animation.
        if (refreshing || loading) return false
        refreshing = true
        removeCallbacks(hide)
        val h = header ?: ClassicsHeader(context).also { setRefreshHeader(it) }
        h.show(RefreshState.Working)
        h.visibility = VISIBLE
        refreshListener?.onRefresh(this)
        return true
    }

    /** Shows the footer loading and calls the load-more listener, as a full pull up does. */
    fun autoLoadMore(): Boolean {
        // enableLoadMore is not checked here, though the library's autoLoadMore refuses when
        // loading more is disabled.
        if (refreshing || loading || noMoreData) return false
        loading = true
        removeCallbacks(hide)
        val f = footer ?: ClassicsFooter(context).also { setRefreshFooter(it) }
        f.show(RefreshState.Working)
        f.visibility = VISIBLE
        loadMoreListener?.onLoadMore(this)
        return true
    }

    override fun finishRefresh(): RefreshLayout = finishRefresh(0)

    override fun finishRefresh(delayed: Int): RefreshLayout {
        removeCallbacks(endRefresh)
        postDelayed(endRefresh, delayed.coerceAtLeast(0).toLong())
        return this
    }

    override fun finishLoadMore(): RefreshLayout {
        removeCallbacks(endLoadMore)
        post(endLoadMore)
        return this
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = track(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        track(ev)
        return true
    }

    private fun track(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                drag = 0
            }
            MotionEvent.ACTION_MOVE -> {
                if (drag == 0 && !refreshing && !loading) {
                    val dy = ev.y - downY
                    val c = content
                    if (dy > touchSlop && enableRefresh && c?.canScrollVertically(-1) != true) drag = 1
                    else if (dy < -touchSlop && enableLoadMore && c?.canScrollVertically(1) != true) drag = -1
                    if (drag != 0) {
                        startY = ev.y
                        removeCallbacks(hide)
                    }
                }
                if (drag != 0) showPull((ev.y - startY) * drag)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (drag != 0) {
                val far = (ev.y - startY) * drag >= threshold && ev.actionMasked == MotionEvent.ACTION_UP
                val pulled = drag
                drag = 0
                val started = far && if (pulled == 1) autoRefresh() else autoLoadMore()
                if (!started) post(hide)
                return true
            }
        }
        return drag != 0
    }

    /**
     * Only the label and visibility change; unlike the library, the header, footer and content are
     * not moved by the pull distance.
     */
    private fun showPull(distance: Float) {
        val state = if (distance >= threshold) RefreshState.Release else RefreshState.Pulling
        if (drag == 1) {
            val h = header ?: ClassicsHeader(context).also { setRefreshHeader(it) }
            h.show(state)
            h.visibility = VISIBLE
        } else {
            val f = footer ?: ClassicsFooter(context).also { setRefreshFooter(it) }
            f.show(if (noMoreData) RefreshState.Nothing else state)
            f.visibility = VISIBLE
        }
    }
}
