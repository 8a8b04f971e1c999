/*
 * Shows a paged list of rebate user entries with pull-to-refresh and load-more. Swipe gestures
 * reset or advance the page and then call postData, which asks MyBountyPresenter for that page.
 * The result arrives later as an EventBus event, which onEvent filters by this class's simple name
 * and a tag. It then stops the refresh indicators, and updateView merges the page into dataList.
 * page is the next page to request and only grows after a non-empty response, so a failed or empty
 * load asks for the same page again. Bus registration made in initData is undone in onDestroy.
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
import kotlinx.android.synthetic.main.fragment_rebate_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RebateDetailFragment:BaseFragment2() {
    /**
     * One-based number of the next page to fetch; it is sent as a string together with pageSize.
     */
    var page = 1
    var pageSize = 10
    /**
     * Backing list handed to the adapter, so it is changed in place and each change is followed by
     * notifyDataSetChanged instead of assigning a new list.
     */
    private var dataList = arrayListOf<BountyBean>()
    private lateinit var myBountyPresenter: MyBountyPresenter

    private lateinit var adapter: MyBountyRebateDetailAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_rebate_detail
    }

    override fun initData() {
        EventBus.getDefault().register(this)
        myBountyPresenter = MyBountyPresenter(RebateDetailFragment::class)
    }

    override fun initView() {
        adapter = MyBountyRebateDetailAdapter(context!!, dataList)
        rcvMineBountyRebateDetail.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        adapter.bindToRecyclerView(rcvMineBountyRebateDetail)
    }

    override fun initEvent() {
        srlMineBountyRebateDetail.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                // When offline, the load-more indicator is stopped here, because no response event
                // will arrive to stop it.
                if (isConnected(context!!)) {
                    postData()
                } else {
                    srlMineBountyRebateDetail.finishLoadMore()
                }
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                if (isConnected(context!!)) {
                    // Refresh resets paging: it re-enables load-more, empties the list and
                    // restarts at page 1 before requesting.
                    srlMineBountyRebateDetail.setNoMoreData(false)
                    dataList.clear()
                    adapter.notifyDataSetChanged()
                    page = 1
                    postData()
                } else {
                    srlMineBountyRebateDetail.finishRefresh()
                }
            }
        })
    }

    override fun postData() {
        // A request goes out only when the user is logged in and the device is connected.
        if (isLogin(context!!)) {
            if (isConnected(context!!)) {
                myBountyPresenter.getMyBountyList(
                    page.toString(),
                    pageSize.toString()
                )
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        // Events for other classes or tags are ignored; these tag strings must exactly match the
        // ones posted for this screen.
        if (eventEntity.className == RebateDetailFragment::class.java.simpleName && eventEntity.tag == "postMyBountyRebateDetailSuccessful") {
            srlMineBountyRebateDetail.finishRefresh()
            srlMineBountyRebateDetail.finishLoadMore()
            updateView(eventEntity)
        } else if (eventEntity.className == RebateDetailFragment::class.java.simpleName && eventEntity.tag == "postMyBountyRebateDetailError") {
            srlMineBountyRebateDetail.finishRefresh()
            srlMineBountyRebateDetail.finishLoadMore()
        }
    }

    private fun updateView(eventEntity: TourEventEntity<*>) {
        if (eventEntity.data != null) {
            val data = eventEntity.data as List<BountyBean>
            if (data.isNotEmpty()) {
                srlMineBountyRebateDetail.setEnableLoadMore(true)
                // Fewer rows than pageSize marks the last page, e.g. 7 rows out of 10 sets
                // no-more-data while page still moves from 1 to 2.
                if (data.size < pageSize) {
                    srlMineBountyRebateDetail.setNoMoreData(true)
                }
                // Clearing on page 1 drops anything still shown, such as the placeholder entry, so
                // the first page replaces the list instead of appending to it.
                if (page == 1) {
                    dataList.clear()
                }
                dataList.addAll(data)
                adapter.notifyDataSetChanged()
                page++
            } else {
                // An empty page after the first ends paging but keeps the rows already loaded.
                srlMineBountyRebateDetail.setNoMoreData(true)
                if (page == 1) {
                    // Nothing on the first page: show a single placeholder entry
                    srlMineBountyRebateDetail.setEnableLoadMore(false)
                    dataList.clear()
                    dataList.add(BountyBean(1))
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
