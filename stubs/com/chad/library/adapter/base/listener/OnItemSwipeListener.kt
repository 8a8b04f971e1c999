// Replaces BaseRecyclerViewAdapterHelper's OnItemSwipeListener (the four swipe callbacks).
package com.chad.library.adapter.base.listener

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView

interface OnItemSwipeListener {
    fun onItemSwipeStart(viewHolder: RecyclerView.ViewHolder, pos: Int)

    fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int)

    fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, pos: Int)

    fun onItemSwipeMoving(canvas: Canvas, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isCurrentlyActive: Boolean)
}
