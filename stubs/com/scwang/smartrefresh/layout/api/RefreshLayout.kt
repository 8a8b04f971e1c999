// Replaces SmartRefreshLayout's com.scwang.smartrefresh.layout.api.RefreshLayout: the refresh / load-more
// controls handed to the listeners.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout {
    fun finishRefresh()

    fun finishLoadMore()

    fun finishLoadMoreWithNoMoreData()

    fun setNoMoreData(noMoreData: Boolean)

    fun setEnableLoadMore(enabled: Boolean)
}
