/*
 * Shows a paged, pull-to-refresh list of messages and opens a message's detail screen on tap.
 * Requests go out through MessagePresenter, and replies come back as EventBus events matched by
 * this class's simple name and a tag. The bus registration in initData must happen before any
 * request, and onDestroy removes it. The page counter is shared by the refresh and load-more
 * paths: refresh resets it to 1, and each non-empty reply advances it.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity2
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener

import kotlinx.android.synthetic.main.activity_message.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageActivity : BaseActivity2() {
    /**
     * Backing list owned by the adapter; executeData mutates it in place and then notifies the
     * adapter.
     */
    private val dataList= arrayListOf<MessageBean>()
    /**
     * Next page to request; it starts at 1 and is bumped only after a non-empty page arrives.
     */
    var page = 1
    var pageSize = 10
    private lateinit var adapter:MessageAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_message
    }

    private lateinit var presenter: MessagePresenter

    override fun initData() {
        EventBus.getDefault().register(this)
        presenter = MessagePresenter(MessageActivity::class)
    }

    override fun initView() {
        adapter = MessageAdapter(this,R.layout.item_mine_message_layout,dataList)
        rcvMineMessage.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        adapter.bindToRecyclerView(rcvMineMessage)
    }

    override fun initEvent() {
        tbMineMessage.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        srlMineMessage.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // Clears an earlier end-of-data flag so load-more works again after the list is
                // reloaded.
                srlMineMessage.setNoMoreData(false)
                this@MessageActivity.page = 1;
                postData()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                postData()
            }
        })

        adapter.setOnItemClickListener { adapter, view, position ->
            val bean = adapter!!.data[position] as MessageBean
            val intent = Intent(this, MessageDetailActivity::class.java)
            intent.putExtra("id", bean.id)
            startActivity(intent)
        }
    }

    /**
     * Sends nothing while offline, so no success or error event follows.
     */
    override fun postData() {
        if (isConnected(this)) {
            presenter.getMessageList(page)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        // The success branch requires this class's name, but the error branch matches on the tag
        // alone, so an error event from any sender also stops both spinners.
        if (eventEntity.className == this.javaClass.simpleName && eventEntity.tag == "getMessageListSuccessful") {
            srlMineMessage.finishRefresh()
            srlMineMessage.finishLoadMore()
            // A null payload still ends the spinners but leaves the list and page unchanged.
            if (eventEntity.data == null) return
            executeData(eventEntity.data as List<MessageBean>)
        }else{
            when (eventEntity.tag) {
                "getMessageListError" -> {
                    srlMineMessage.finishRefresh()
                    srlMineMessage.finishLoadMore()
                }
            }
        }
    }

    /**
     * Page 1 replaces the list and later pages append. With pageSize 10, a first reply of 10 items
     * sets page to 2; a second reply of 4 items appends, sets page to 3 and marks no more data. A
     * null or empty reply changes nothing, so page does not advance and no-more-data is not set.
     */
    private fun executeData(messageList: List<MessageBean>?) {
        if (messageList != null&&messageList.isNotEmpty()) {
            if (page == 1){
                dataList.clear()
            }
            dataList.addAll(messageList)
            adapter.notifyDataSetChanged()
            page ++
            if(messageList.size<pageSize){
                srlMineMessage.setNoMoreData(true)
            }
        }
    }


    /**
     * Pairs with the registration in initData; without it the bus would keep a reference to the
     * finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }



}
