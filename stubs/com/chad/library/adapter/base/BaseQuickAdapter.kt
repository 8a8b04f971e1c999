// Replaces BaseRecyclerViewAdapterHelper's BaseQuickAdapter (com.chad.library.adapter.base): a
// RecyclerView.Adapter over a caller-owned list with one item layout, optional header and footer
// views, convert(helper, item) for binding, and item / child click listeners that get the data index.
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Counts one header row, the data rows and one footer row; unlike the library's adapter, no empty
 * view or load-more row is counted or shown.
 */
abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) :
    RecyclerView.Adapter<K>() {

    constructor(data: List<T>?) : this(0, data)

    /** The caller's own list when it is mutable, so its changes plus notifyDataSetChanged() show. */
    @Suppress("UNCHECKED_CAST")
    val data: MutableList<T> = (data as? MutableList<T>) ?: ArrayList(data ?: emptyList())

    private var headerLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var onItemClickListener: OnItemClickListener? = null

    @set:JvmName("assignOnItemChildClickListener")
    var onItemChildClickListener: OnItemChildClickListener? = null

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int)
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    /**
     * Only sets the adapter; the library's version also keeps the RecyclerView and throws if bound
     * twice, which this stub does not.
     */
    fun bindToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.adapter = this
    }

    internal val headerLayoutCount: Int get() = if ((headerLayout?.childCount ?: 0) > 0) 1 else 0

    private val footerLayoutCount: Int get() = if ((footerLayout?.childCount ?: 0) > 0) 1 else 0

    fun addHeaderView(header: View): Int {
        val layout = headerLayout ?: newLayout(header).also { headerLayout = it }
        layout.addView(header)
        if (layout.childCount == 1) notifyItemInserted(0)
        return layout.childCount - 1
    }

    fun addFooterView(footer: View): Int {
        val layout = footerLayout ?: newLayout(footer).also { footerLayout = it }
        layout.addView(footer)
        if (layout.childCount == 1) notifyItemInserted(headerLayoutCount + data.size)
        return layout.childCount - 1
    }

    private fun newLayout(view: View) = LinearLayout(view.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun getItemCount(): Int = headerLayoutCount + data.size + footerLayoutCount

    override fun getItemViewType(position: Int): Int = when {
        position < headerLayoutCount -> HEADER_VIEW
        position >= headerLayoutCount + data.size -> FOOTER_VIEW
        else -> getDefItemViewType(position - headerLayoutCount)
    }

    protected open fun getDefItemViewType(position: Int): Int = 0

    protected open fun getLayoutId(viewType: Int): Int = layoutResId

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        val view = when (viewType) {
            HEADER_VIEW -> headerLayout!!.also { (it.parent as? ViewGroup)?.removeView(it) }
            FOOTER_VIEW -> footerLayout!!.also { (it.parent as? ViewGroup)?.removeView(it) }
            else -> LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        }
        val holder = BaseViewHolder(view)
        holder.adapter = this
        if (viewType != HEADER_VIEW && viewType != FOOTER_VIEW) {
            view.setOnClickListener {
                val position = holder.adapterPosition - headerLayoutCount
                if (position >= 0) onItemClickListener?.onItemClick(this as BaseQuickAdapter<Any, BaseViewHolder>, it, position)
            }
        }
        return holder as K
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        val type = holder.itemViewType
        if (type != HEADER_VIEW && type != FOOTER_VIEW) convert(holder, data[position - headerLayoutCount])
    }

    protected abstract fun convert(helper: K?, item: T?)

    companion object {
        const val HEADER_VIEW = 0x00000111
        const val FOOTER_VIEW = 0x00000333
    }
}
