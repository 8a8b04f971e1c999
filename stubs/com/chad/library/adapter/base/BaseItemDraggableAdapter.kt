// Replaces BaseRecyclerViewAdapterHelper's BaseItemDraggableAdapter. The app only uses it as a plain
// BaseQuickAdapter (its rows swipe through SwipeLayout), so it adds nothing.
package com.chad.library.adapter.base

abstract class BaseItemDraggableAdapter<T, K : BaseViewHolder>(layoutResId: Int, data: List<T>?) :
    BaseQuickAdapter<T, K>(layoutResId, data)
