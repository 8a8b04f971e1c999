// Replaces BaseRecyclerViewAdapterHelper's MultiItemEntity: an item that names its view type.
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    fun getItemType(): Int
}
