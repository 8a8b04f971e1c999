/*
 * Shows a paged list of bounty records, loaded through MyBountyPresenter and delivered back as a
 * TourEventEntity over EventBus. onCreate's order matters: initData registers on EventBus and
 * builds the presenter, initView creates the adapter, initEvent then attaches listeners to it, and
 * postData sends the first request. The page counter is shared by the request side and onEvent. A
 * refresh resets it to 1, and each non-empty response appends rows and advances it. Tapping a row
 * opens BountyDetailActivity with that row's bean.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.activity_bounty_record.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *@Desc : 悬赏记录
 */
class BountyRecordActivity : BaseActivity() {
    /**
     * Fixed at 10 rows per request.
     */
    private var pageSize: Int = 10
    /**
     * Next page to request. It is advanced only in onEvent after a non-empty page arrives, so a
     * load that returns nothing asks for the same page again.
     */
    private var page: Int = 1
    /**
     * The same list instance the adapter holds, so changes here show once notifyDataSetChanged
     * runs.
     */
    var dataList: ArrayList<BountyRecordBean> = ArrayList()
    lateinit var adapter: BountyRecordAdapter
    lateinit var bountyPresenter: MyBountyPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bounty_record)
        initData()
        initView()
        initEvent()
        postData()
    }

    private fun initData() {
        // Registering before postData lets the reply event reach onEvent. The matching unregister
        // is in onDestroy.
        EventBus.getDefault().register(this)
        bountyPresenter = MyBountyPresenter(BountyRecordActivity::class)
    }

    private fun initView() {
        rcvBountyRecordList.layoutManager = LinearLayoutManager(this)
        rcvBountyRecordList.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        adapter = BountyRecordAdapter(this, R.layout.item_bounty_record_layout, dataList)
        adapter.bindToRecyclerView(rcvBountyRecordList)
    }

    private fun initEvent() {
        tbBountyRecord.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        srlBountyRecord.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                postData()
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // Restarting at 1 makes onEvent clear the old rows before adding the fresh first
                // page.
                page = 1
                postData()
            }

        })
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                try {
                    // Reads from the adapter's list, which is dataList. An out-of-range index or a
                    // failed cast is caught and only printed.
                    val bean = adapter!!.data[position] as BountyRecordBean
                    val intent = Intent(this@BountyRecordActivity, BountyDetailActivity::class.java)
                    // Passed as a Serializable extra, which BountyRecordBean implements.
                    intent.putExtra("bountyRecordBean", bean)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        })
    }

    private fun postData() {
        // When offline no request is made, page stays unchanged and the spinners stop.
        if (isConnected(this)) {
            bountyPresenter.getBountyRecordList(page, pageSize)
        } else {
            srlBountyRecord.finishRefresh()
            srlBountyRecord.finishLoadMore()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Only events tagged with this class's simple name are handled here.
        if (eventEntity.className == BountyRecordActivity::class.java.simpleName) {
            if (eventEntity.tag == "getBountyRecordListSuccessful") {
                // Both finishers run, because the same reply serves pull-to-refresh and load-more.
                srlBountyRecord.finishLoadMore()
                srlBountyRecord.finishRefresh()
                try {
                    // Generic types are erased, so only the List itself is checked here; element
                    // casts happen when rows are bound.
                    val data = eventEntity.data as List<BountyRecordBean>?
                    if (data != null && !data.isEmpty()) {
                        // Example: page 1 returns 10 rows, which replace the list, and page
                        // becomes 2. The next load-more appends its rows and page becomes 3.
                        if (page == 1) {
                            dataList.clear()
                        }
                        dataList.addAll(data)
                        adapter.notifyDataSetChanged()
                        page++
                    } else {
                        // An empty later page marks the end of the list. An empty first page
                        // leaves the current rows in place.
                        if (page != 1) {
                            srlBountyRecord.finishLoadMoreWithNoMoreData()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (eventEntity.tag == "getBountyRecordListError") {
                srlBountyRecord.finishLoadMore()
                srlBountyRecord.finishRefresh()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
