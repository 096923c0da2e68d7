// Stand-in for the AndroidPicker library's WheelView (cn.qqtheme.framework): a one-column wheel of text rows that is dragged, flung or tapped to a row and reports the row it stops on.
package cn.qqtheme.framework.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnItemSelectListener {
        fun onSelected(index: Int)
    }

    private var items: List<String> = emptyList()
    private var selected = 0
    private var pos = 0f // the row at the centre line, fractional while moving
    private var visibleCount = 7
    private var cycle = false
    private var lineSpace = 2f
    private var listener: OnItemSelectListener? = null
    private var outColor = Color.GRAY
    private var focusColor = Color.BLACK
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(16f)
    }
    private val divider = Paint().apply {
        color = Color.LTGRAY
        strokeWidth = resources.displayMetrics.density
    }
    private val scroller = OverScroller(context)
    private var settling = false
    private var tracker: VelocityTracker? = null
    private var lastY = 0f
    private var downY = 0f
    private val config = ViewConfiguration.get(context)

    fun setItems(items: List<String>, index: Int) {
        this.items = ArrayList(items)
        selected = if (items.isEmpty()) 0 else index.coerceIn(0, items.size - 1)
        pos = selected.toFloat()
        requestLayout()
        invalidate()
    }

    fun setOnItemSelectListener(listener: OnItemSelectListener) {
        this.listener = listener
    }

    fun setTextSize(size: Float) {
        paint.textSize = sp(size)
        requestLayout()
        invalidate()
    }

    fun setTextColor(outColor: Int, focusColor: Int) {
        this.outColor = outColor
        this.focusColor = focusColor
        invalidate()
    }

    fun setDividerColor(color: Int) {
        divider.color = color
        invalidate()
    }

    fun setVisibleItemCount(count: Int) {
        visibleCount = count.coerceAtLeast(1)
        requestLayout()
        invalidate()
    }

    fun setCycleDisable(disable: Boolean) {
        cycle = !disable
    }

    fun setLineSpaceMultiplier(multiplier: Float) {
        lineSpace = multiplier
        requestLayout()
        invalidate()
    }

    // Weight only shares width between the wheels of a multi-column picker; a single wheel keeps its layout width.
    @Suppress("UNUSED_PARAMETER")
    fun setUseWeight(useWeight: Boolean) {
    }

    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    private fun rowHeight() = paint.textSize * lineSpace

    private fun clamp(p: Float) = if (cycle || items.isEmpty()) p else p.coerceIn(0f, (items.size - 1).toFloat())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = resolveSize((paint.textSize * 8).toInt() + paddingLeft + paddingRight, widthMeasureSpec)
        val h = resolveSize((rowHeight() * visibleCount).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val n = items.size
        val row = rowHeight()
        val cy = height / 2f
        canvas.drawLine(0f, cy - row / 2, width.toFloat(), cy - row / 2, divider)
        canvas.drawLine(0f, cy + row / 2, width.toFloat(), cy + row / 2, divider)
        if (n == 0) return
        val half = cy / row + 1
        for (i in floor(pos - half).toInt()..ceil(pos + half).toInt()) {
            if (!cycle && (i < 0 || i >= n)) continue
            val y = cy + (i - pos) * row
            paint.color = if (abs(i - pos) < 0.5f) focusColor else outColor
            canvas.drawText(items[i.mod(n)], width / 2f, y - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (items.isEmpty()) return false
        val t = tracker ?: VelocityTracker.obtain().also { tracker = it }
        t.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                settling = false
                lastY = event.y
                downY = event.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                pos = clamp(pos - (event.y - lastY) / rowHeight())
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                t.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                val vy = t.yVelocity
                t.recycle()
                tracker = null
                val row = rowHeight()
                if (abs(event.y - downY) < config.scaledTouchSlop && event.actionMasked == MotionEvent.ACTION_UP) {
                    scrollToRow(clamp((pos + (event.y - height / 2f) / row).roundToInt().toFloat()))
                } else if (abs(vy) > config.scaledMinimumFlingVelocity) {
                    val (min, max) = if (cycle) Int.MIN_VALUE / 2 to Int.MAX_VALUE / 2
                    else 0 to ((items.size - 1) * row).toInt()
                    scroller.fling(0, (pos * row).roundToInt(), 0, -vy.toInt(), 0, 0, min, max)
                    settling = true
                    postInvalidateOnAnimation()
                } else {
                    settle()
                }
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            pos = clamp(scroller.currY / rowHeight())
            postInvalidateOnAnimation()
        } else if (settling) {
            settling = false
            settle()
        }
    }

    private fun settle() = scrollToRow(pos.roundToInt().toFloat())

    private fun scrollToRow(target: Float) {
        val row = rowHeight()
        val dist = ((target - pos) * row).roundToInt()
        if (abs(dist) < 1) {
            val n = items.size
            val index = target.roundToInt().mod(n)
            pos = index.toFloat()
            invalidate()
            if (index != selected) {
                selected = index
                listener?.onSelected(index)
            }
        } else {
            scroller.startScroll(0, (pos * row).roundToInt(), 0, dist, 200)
            settling = true
            postInvalidateOnAnimation()
        }
    }
}
