/*
 * Lists rebate users page by page, with pull-to-refresh and load-more backed by
 * MyBountyPresenter.getMyBountyRebateUserList. Gestures set page and call postData. The
 * presenter's answer comes back as an EventBus event, and onEvent accepts it only when className
 * is this class's simple name and the tag matches. Both indicators are stopped, and on success
 * updateView appends or replaces rows in dataList. page advances only after a non-empty page
 * arrives. Bus registration happens in initData and is removed in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.support.v7.widget.LinearLayoutManager
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.extension.isLogin
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.fragment_rebate_user.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RebateUserFragment: BaseFragment2() {
    /**
     * Next page to request, starting at 1; a full page of pageSize rows leaves load-more open for
     * page + 1.
     */
    var page = 1
    var pageSize = 10
    /**
     * Shared with the adapter by reference, so updates mutate this list and then notify the
     * adapter.
     */
    private var dataList = arrayListOf<BountyBean>()
    private lateinit var myBountyPresenter: MyBountyPresenter
    private lateinit var adapter: MyBountyRebateUserAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_rebate_user
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        myBountyPresenter = MyBountyPresenter(RebateUserFragment::class)
    }

    override fun initView() {
        adapter = MyBountyRebateUserAdapter(context!!, dataList)
        rcvMineBountyRebateUser.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter.bindToRecyclerView(rcvMineBountyRebateUser)
    }

    override fun initEvent() {
        srlMineBountyRebateUser.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                // When there is no connection, load-more is finished immediately, since no event
                // will end it.
                if (isConnected(context!!)) {
                    postData()
                } else {
                    srlMineBountyRebateUser.finishLoadMore()
                }
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // A refresh clears the no-more-data state and the rows, and returns to page 1
                // before fetching.
                if (isConnected(context!!)) {
                    srlMineBountyRebateUser.setNoMoreData(false)
                    dataList.clear()
                    adapter.notifyDataSetChanged()
                    page = 1
                    postData()
                } else {
                    srlMineBountyRebateUser.finishRefresh()
                }
            }
        })
    }

    override fun postData() {
        // Both the login check and the connection check must pass, or no request is made.
        if (isLogin(context!!)) {
            if (isConnected(context!!)) {
                myBountyPresenter.getMyBountyRebateUserList(
                    page.toString(),
                    pageSize.toString()
                )
            }
        }
    }

    private fun updateView(eventEntity: TourEventEntity<*>) {
        if (eventEntity.data != null) {
            val data = eventEntity.data as List<BountyBean>
            if (data.isNotEmpty()) {
                srlMineBountyRebateUser.setEnableLoadMore(true)
                // A short page ends paging: 3 rows with pageSize 10 sets no-more-data, and page
                // becomes 2.
                if (data.size < pageSize) {
                    srlMineBountyRebateUser.setNoMoreData(true)
                }
                // On page 1, any rows left over, including the placeholder, are removed so the
                // fresh page replaces them.
                if (page == 1) {
                    dataList.clear()
                }
                dataList.addAll(data)
                adapter.notifyDataSetChanged()
                page++
            } else {
                // An empty response stops further loading; rows from earlier pages stay visible.
                srlMineBountyRebateUser.setNoMoreData(true)
                if (page == 1) {
                    // Nothing on the first page: show a single placeholder entry
                    srlMineBountyRebateUser.setEnableLoadMore(false)
                    dataList.clear()
                    dataList.add(BountyBean(1))
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        // The error tag here is spelled "postMyBountyRebateUserERROR", and it must match the
        // publisher exactly, or the indicators are never stopped on failure.
        if (eventEntity.className == RebateUserFragment::class.java.simpleName && eventEntity.tag == "postMyBountyRebateUserSuccessful") {
            srlMineBountyRebateUser.finishRefresh()
            srlMineBountyRebateUser.finishLoadMore()
            updateView(eventEntity)
        } else if (eventEntity.className == RebateUserFragment::class.java.simpleName && eventEntity.tag == "postMyBountyRebateUserERROR") {
            srlMineBountyRebateUser.finishRefresh()
            srlMineBountyRebateUser.finishLoadMore()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
