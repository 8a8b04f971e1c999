// Replaces BaseRecyclerViewAdapterHelper's BaseMultiItemQuickAdapter: the item layout is chosen by
// each item's getItemType(), registered with addItemType(type, layoutResId).
package com.chad.library.adapter.base

import android.util.SparseIntArray
import com.chad.library.adapter.base.entity.MultiItemEntity

abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(data) {
    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, layoutResId: Int) {
        layouts.put(type, layoutResId)
    }

    override fun getDefItemViewType(position: Int): Int = data[position].getItemType()

    override fun getLayoutId(viewType: Int): Int = layouts.get(viewType)
}
