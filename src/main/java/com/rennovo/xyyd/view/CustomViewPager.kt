/*
 * A ViewPager whose swipe paging can be switched off at runtime. When paging is off, it neither
 * intercepts nor consumes touch events, so those events are left to child and parent views.
 */
package com.rennovo.xyyd.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * @explain 自定义ViewPager能选择是否左右滑动
 */
class CustomViewPager : ViewPager {

    /**
     * 是否可以进行滑动
     */
    private var isPagingEnabled = true

    /**
     * A null context fails at once with a NullPointerException from the !! operator.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    /**
     * 是否拦截事件，只有允许滑动时才交给父类判断
     *
     * @param event 拦截事件
     * @return 如果为true拦截事件
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return isPagingEnabled && super.onInterceptTouchEvent(event)
    }

    /**
     * 不允许滑动时不处理触摸事件
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return isPagingEnabled && super.onTouchEvent(event)
    }

    /**
     * Only touch paging is gated; setCurrentItem is not overridden here, so code can still change
     * pages.
     */
    fun setPagingEnabled(enabled: Boolean) {
        isPagingEnabled = enabled
    }
}
