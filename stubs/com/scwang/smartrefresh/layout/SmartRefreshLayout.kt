// Replaces SmartRefreshLayout (com.scwang.smartrefresh.layout.SmartRefreshLayout) with the support
// SwipeRefreshLayout: pulling down refreshes; scrolling the RecyclerView inside to its end loads more,
// until finishLoadMore(), and not while load-more is disabled or there is no more data.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs), RefreshLayout {

    private var refreshAction: ((RefreshLayout) -> Unit)? = null
    private var loadMoreAction: ((RefreshLayout) -> Unit)? = null
    private var enableLoadMore = true
    private var noMoreData = false
    private var loadingMore = false
    private var watched: RecyclerView? = null

    /**
     * Unlike SmartRefreshLayout, load-more fires only when the first RecyclerView found among the
     * added children scrolls down to its end; other scrolling views never trigger it, and neither
     * does a list too short to scroll.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore()
        }
    }

    init {
        super.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { refreshAction?.invoke(this) ?: run { isRefreshing = false } })
    }

    // Named in full: inside this class the bare name is SwipeRefreshLayout's own OnRefreshListener.
    fun setOnRefreshListener(listener: com.scwang.smartrefresh.layout.listener.OnRefreshListener) {
        refreshAction = { listener.onRefresh(it) }
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        loadMoreAction = { listener.onLoadMore(it) }
    }

    fun setOnRefreshLoadMoreListener(listener: OnRefreshLoadMoreListener) {
        refreshAction = { listener.onRefresh(it) }
        loadMoreAction = { listener.onLoadMore(it) }
    }

    override fun finishRefresh() {
        isRefreshing = false
    }

    override fun finishLoadMore() {
        loadingMore = false
    }

    /**
     * Unlike SmartRefreshLayout, no footer is drawn, so neither the loading state nor the
     * no-more-data state is ever shown.
     */
    override fun finishLoadMoreWithNoMoreData() {
        loadingMore = false
        noMoreData = true
    }

    override fun setNoMoreData(noMoreData: Boolean) {
        this.noMoreData = noMoreData
    }

    override fun setEnableLoadMore(enabled: Boolean) {
        enableLoadMore = enabled
    }

    private fun loadMore() {
        val action = loadMoreAction ?: return
        if (!enableLoadMore || noMoreData || loadingMore || isRefreshing) return
        loadingMore = true
        action(this)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (watched == null) {
            watched = findRecyclerView(child)?.also { it.addOnScrollListener(scrollListener) }
        }
    }

    private fun findRecyclerView(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findRecyclerView(view.getChildAt(i))?.let { return it }
        }
        return null
    }
}
