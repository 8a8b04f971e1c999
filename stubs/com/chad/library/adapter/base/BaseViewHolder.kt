// Replaces BaseRecyclerViewAdapterHelper's BaseViewHolder: view lookups and chained setters used in
// convert(), and addOnClickListener for clicks that go to the adapter's item child click listener.
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()
    internal var adapter: BaseQuickAdapter<*, *>? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T {
        return (views.get(viewId) ?: itemView.findViewById<View>(viewId).also { views.put(viewId, it) }) as T
    }

    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    fun setTextColor(viewId: Int, textColor: Int): BaseViewHolder {
        getView<TextView>(viewId).setTextColor(textColor)
        return this
    }

    fun setImageResource(viewId: Int, imageResId: Int): BaseViewHolder {
        getView<ImageView>(viewId).setImageResource(imageResId)
        return this
    }

    /** true shows the view, false makes it invisible (it keeps its space). */
    fun setVisible(viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        return this
    }

    /** true shows the view, false makes it gone. */
    fun setGone(viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnClickListener(vararg viewIds: Int): BaseViewHolder {
        for (id in viewIds) {
            getView<View>(id).setOnClickListener { v ->
                val owner = adapter as? BaseQuickAdapter<Any, BaseViewHolder> ?: return@setOnClickListener
                val position = adapterPosition - owner.headerLayoutCount
                if (position >= 0) owner.onItemChildClickListener?.onItemChildClick(owner, v, position)
            }
        }
        return this
    }
}
