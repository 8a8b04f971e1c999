// Replaces com.daimajia.swipe.SwipeLayout: a FrameLayout whose last child (the surface) can be dragged
// sideways to the left, unless swiping is disabled, to reveal the first child (the bottom view, laid
// out at the right edge and hidden while the surface is closed). Released past half the bottom view's
// width it stays open, else it closes.
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var swipeEnabled = true
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startTranslation = 0f
    private var dragging = false

    private val surfaceView: View? get() = if (childCount >= 2) getChildAt(childCount - 1) else null
    private val bottomView: View? get() = if (childCount >= 2) getChildAt(0) else null

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
        if (!enabled) close()
    }

    fun open() = place(-(bottomView?.width ?: 0).toFloat())

    fun close() = place(0f)

    /** Moves the surface; the bottom view is only visible while the surface is moved aside. */
    private fun place(x: Float) {
        surfaceView?.translationX = x
        bottomView?.visibility = if (x < 0f) View.VISIBLE else View.INVISIBLE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        close()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val under = bottomView ?: return
        val w = under.measuredWidth
        under.layout(width - paddingRight - w, under.top, width - paddingRight, under.top + under.measuredHeight)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnabled || surfaceView == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                startTranslation = surfaceView!!.translationX
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.y - downY)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val surface = surfaceView
        if (!swipeEnabled || surface == null) return super.onTouchEvent(ev)
        val range = (bottomView?.width ?: 0).toFloat()
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                startTranslation = surface.translationX
            }
            MotionEvent.ACTION_MOVE -> {
                dragging = true
                place((startTranslation + ev.x - downX).coerceIn(-range, 0f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    if (-surface.translationX > range / 2) open() else close()
                }
                dragging = false
            }
        }
        return true
    }
}
