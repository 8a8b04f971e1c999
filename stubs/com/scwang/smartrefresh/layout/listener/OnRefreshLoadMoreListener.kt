// Replaces SmartRefreshLayout's OnRefreshLoadMoreListener (both events in one listener; its callers
// declare the layout argument nullable).
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

interface OnRefreshLoadMoreListener {
    fun onRefresh(refreshLayout: RefreshLayout?)

    fun onLoadMore(refreshLayout: RefreshLayout?)
}
