/*
 * Shows the signed-in user's order list with state, shop and date filters, a paged load-more list
 * and a summary of amounts. Filter popups and the date dialog write their choice into the filter
 * fields, reset the page to 1 and ask the presenters for data. Results come back only as EventBus
 * events handled in onEvent, which fills the shared list, advances the page and updates the
 * summary. The activity must be registered on the bus in onCreate before the first request and
 * unregistered in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.blankj.utilcode.util.NetworkUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.CheckTextView
import com.cybenix.duty.baseutils.widget.CommonDialog
import com.cybenix.duty.baseutils.widget.HintDialog
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.SlideFromTopPopup
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.order.DutyFreeShopBean
import com.cybenix.duty.gulldutyfreeshop.order.OrderPresenter
import com.cybenix.duty.gulldutyfreeshop.widget.DateSelectDialog
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_my_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import razerdp.basepopup.BasePopupWindow

/**
 * Each map's keys are the labels shown in its popup and its values are the ids sent to the server;
 * the filter ids below start as each map's first value.
 */
class MyOrderActivity : BaseActivity() {
    /**
     * Format used both to store the custom date range as text and to parse it back when the date
     * dialog is reopened.
     */
    var pattern = "yyyy-MM-dd"
    /**
     * A reply with at least this many rows is treated as a full page, so load-more stays possible.
     * It matches the page size the order requests ask for (MyOrderPresenter's default).
     */
    var pageSize = 5
    /**
     * Next page to request; it only advances when a non-empty reply arrives, and every filter
     * change sets it back to 1.
     */
    var page = 1


    var stateId = -1
    var shopId = -1
    /**
     * Values 0 to 2 come from dateMap; 3 is set only by chooseDate for a custom range.
     */
    var dateId = 0
    /**
     * Empty or null means no custom range; a preset date choice sets both of these to the empty
     * string.
     */
    var startDate: String? = null
    var endDate: String? = null
    /**
     * Declared as HashMap but built as LinkedHashMap, so keys keep insertion order and popup
     * position matches the order of the put calls.
     */
    var stateMap: HashMap<String, Int> = LinkedHashMap()
    var shopMap: HashMap<String, Int> = LinkedHashMap()
    var dateMap: HashMap<String, Int> = LinkedHashMap()
    /**
     * Shared with the adapter as its backing list, so it is changed in place and never replaced.
     */
    private var dataList: ArrayList<MyOrderBean> = ArrayList()
    lateinit var myOrderPresenter: MyOrderPresenter
    lateinit var orderPresenter: OrderPresenter


    lateinit var statePopup: SlideFromTopPopup
    lateinit var shopPopup: SlideFromTopPopup
    lateinit var datePopup: SlideFromTopPopup
    private lateinit var orderAdapter: MyOrderAdapter
    /**
     * Earliest order time from the summary reply, handed to the date dialog; empty until that
     * reply arrives.
     */
    var firstOrderTime: String = ""

    init {
        stateMap["全部"] = -1
        stateMap["待审核"] = 0
        stateMap["已初审"] = 1
        stateMap["重复订单"] = 2
        stateMap["预审失败"] = 3
        stateMap["已终审"] = 4
        stateMap["终审失败"] = 5
        stateMap["已汇款"] = 6
        stateMap["延时汇款"] = 7
        stateMap["已关闭"] = 8

        // Only the all-shops entry exists at start; real shops are added when the shop list event
        // arrives.
        shopMap["全部免税店"] = -1


        // Exactly three presets; the date popup click handler treats positions below 3 as presets
        // and anything higher as the custom entry.
        dateMap["全部日期"] = 0
        dateMap["最近30天"] = 1
        dateMap["最近7天"] = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_order)
        // Registered before initData so the replies to the first requests are delivered here.
        EventBus.getDefault().register(this)
        initView()
        initData()
        initEvent()
    }

    private fun initData() {
        getOrderByCondition()
    }

    private fun initView() {
        myOrderPresenter = MyOrderPresenter(MyOrderActivity::class)
        orderPresenter = OrderPresenter(MyOrderActivity::class)
        // Popups are built from the map keys at this moment, so the shop popup holds one entry
        // until notifyAdapter refreshes it.
        statePopup = SlideFromTopPopup(this, ArrayList(stateMap.keys))
        shopPopup = SlideFromTopPopup(this, ArrayList(shopMap.keys))
        val dateList = ArrayList(dateMap.keys)
        // The custom entry is appended after the three presets and so sits at position 3.
        dateList.add("自定义")
        datePopup = SlideFromTopPopup(this, dateList)

        // The adapter gets dataList itself, so later changes to the list only need
        // notifyDataSetChanged.
        orderAdapter = MyOrderAdapter(R.layout.item_my_order_list, dataList)

        rcvMineOrder.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        orderAdapter.bindToRecyclerView(rcvMineOrder)


        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        divider.setDrawable(resources.getDrawable(R.drawable.divider_recyclerview))
        rcvMineOrder.addItemDecoration(divider)
    }

    private fun initEvent() {
        tbMineOrder.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        tvMineOrderAllState.setOnCheckTextClickListener(object : CheckTextView.OnCheckTextClickListener() {
            override fun onClick() {
                showPopup(0)
            }
        })

        tvMineOrderAllShop.setOnCheckTextClickListener(object : CheckTextView.OnCheckTextClickListener() {
            override fun onClick() {
                showPopup(1)
            }
        })

        tvMineOrderDate.setOnCheckTextClickListener(object : CheckTextView.OnCheckTextClickListener() {
            override fun onClick() {
                showPopup(2)
            }
        })

        statePopup.setOnPopItemClickListener(object : SlideFromTopPopup.OnPopItemClickListener {
            override fun onItemClickListener(itemStr: String, position: Int) {
                statePopup.setSelectPosition(position)
                statePopup.dismiss()
                tvMineOrderAllState.text = itemStr
                // The label comes from the same key set, so the lookup normally succeeds; if it
                // fails, nothing is requested.
                stateMap[itemStr]?.let {
                    stateId = it
                    page = 1
                    getOrderList()
                }

            }
        })
        statePopup.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
            override fun onDismiss() {
                tvMineOrderAllState.initView()
            }
        })
        shopPopup.setOnPopItemClickListener(object : SlideFromTopPopup.OnPopItemClickListener {
            override fun onItemClickListener(itemStr: String, position: Int) {
                shopPopup.setSelectPosition(position)
                shopPopup.dismiss()
                tvMineOrderAllShop.text = itemStr
                shopMap[itemStr]?.let {
                    shopId = it
                    page = 1
                    getOrderList()
                }

            }
        })
        shopPopup.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
            override fun onDismiss() {
                tvMineOrderAllShop.initView()
            }
        })

        datePopup.setOnPopItemClickListener(object : SlideFromTopPopup.OnPopItemClickListener {
            override fun onItemClickListener(itemStr: String, position: Int) {
                datePopup.dismiss()
                // Positions 0 to 2 are presets; position 3 is the custom entry, or the chosen
                // range label once chooseDate has replaced it.
                if (position < 3) {
                    // The list is rebuilt with the plain custom label, dropping any range label
                    // left by chooseDate, and the preset position is marked selected.
                    val list = ArrayList(dateMap.keys)
                    list.add("自定义")
                    datePopup.notifyAdapter(list, position)
                    tvMineOrderDate.text = itemStr
                    dateMap[itemStr]?.let {
                        dateId = it
                        page = 1
                        // Clearing the range keeps an earlier custom range from going out with a
                        // preset date filter.
                        startDate = ""
                        endDate = ""
                        getOrderList()
                    }
                } else {
                    showPopupWindow()
                }
            }
        })

        datePopup.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
            override fun onDismiss() {
                tvMineOrderDate.initView()
            }
        })

        orderAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                when (view?.id) {
                    R.id.imgMyOrderClose -> {
                        // The bean is read from the adapter's data at the clicked position.
                        val myOrderBean: MyOrderBean = adapter.data[position] as MyOrderBean
                        // When offline, no dialog is shown and nothing is sent; the list is
                        // refreshed only after the cancel success event.
                        if (this@MyOrderActivity.isConnected()) {
                            val dialog = CommonDialog(this@MyOrderActivity)
                            dialog.setTitle("提示信息")
                                    .setContent("订单关闭后将无法再次操作")
                                    .setOnConfirmClickListener(object : CommonDialog.OnConfirmClickListener {
                                        override fun onConfirmClick() {
                                            myOrderPresenter.postCancelOrder(myOrderBean.id.toString())
                                        }
                                    }).show()
                        }

                    }

                    R.id.rlMyOrderItemRoot -> {
                        val myOrderBean: MyOrderBean = adapter.data[position] as MyOrderBean
                        val intent = Intent(this@MyOrderActivity, MyOrderDetailActivity::class.java)
                        // The detail screen reads the bean back under the key "myOrderBean", so
                        // the bean type must stay Serializable.
                        intent.putExtra("myOrderBean", myOrderBean)
                        startActivity(intent)
                    }

                    R.id.imgMyOrderItemStateHint -> {
                        val myOrderBean: MyOrderBean = adapter.data[position] as MyOrderBean
                        val status = myOrderBean.status
                        // A non-empty remark always wins; otherwise the text is picked by status
                        // code, and codes 1, 5, 7 and unknown codes give an empty message.
                        val msg = when {
                            !TextUtils.isEmpty(myOrderBean.remark) -> myOrderBean.remark!!
                            else -> {
                                when (status) {
                                    0 -> "审核人员根据您上传的小票，为您录入团号、票号、以及金额等信息"
                                    1 -> ""
                                    2 -> "该笔小票已上传或有相同订单，可联系客服进行确认"
                                    3 -> "小票信息不准确或者团号出现错误"
                                    4 -> "审核人员最终确认您的信息无误，进入汇款阶段。如您没有填写收款信息，请在“我的”--“收款信息”中设置"
                                    5 -> ""
                                    6 -> "已成功汇入您的默认收款账户，期待下次与您的相遇"
                                    7 -> ""
                                    // Reached only when remark is empty, so this branch yields an
                                    // empty string too.
                                    8 -> myOrderBean.remark ?: ""
                                    else -> ""
                                }
                            }
                        }
                        val dialog = HintDialog(this@MyOrderActivity)
                        dialog.setTitle("订单状态说明")
                            .setContent(msg)
                            .setCancelButtonVisibility(View.GONE)
                            .show()
                    }
                }
            }
        })

        srlMyOrder.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                if (this@MyOrderActivity.isConnected()) {
                    // Load-more asks for the current page without the loading dialog; page was
                    // already advanced by the last successful reply.
                    getOrderByCondition(false)
                } else {
                    // Ends the spinner at once when offline, since no reply event will come to end
                    // it.
                    srlMyOrder.finishLoadMore()
                }
            }
        })
    }

    private fun showPopup(tag: Int) {
        // The app bar is collapsed without animation first, and the popup is shown 100 ms later so
        // it anchors under the toolbar at its new position.
        apbMineOrder.setExpanded(false, false)
        Handler().postDelayed(object : Runnable {
            override fun run() {
                when (tag) {
                    0 -> {
                        statePopup.showPopupWindow(llMineOrderToolBar.id)
                    }
                    1 -> {
                        shopPopup.showPopupWindow(llMineOrderToolBar.id)
                    }
                    2 -> {
                        datePopup.showPopupWindow(llMineOrderToolBar.id)
                    }
                }
            }
        }, 100)
    }

    /**
     * Used for the first load and for load-more: it also asks for the shop list and the summary.
     */
    fun getOrderByCondition(isShowLoading: Boolean = true) {
        if (this.isConnected()) {
            if (isShowLoading) showLoading()
            // Debug log of the filters and page sent with the request.
            Log.d(
                "tag_xyz_orderList",
                "dateId: " + dateId + "  stateId:  " + stateId + "  shopId:  " + shopId + "   page:   " + page
            )
            orderPresenter.postDutyFreeShopBean()
            myOrderPresenter.getMyOrder(dateId.toString(), stateId.toString(), shopId.toString(), page.toString(), startTime = startDate, endTime = endDate)
            myOrderPresenter.getMyOrderTopInfo(dateId.toString(), stateId.toString(), shopId.toString(), page.toString())
        }
    }

    /**
     * Used after a filter change: it fetches the list, with the custom date range, and the summary
     * for the same filters, and always shows the loading dialog.
     */
    fun getOrderList() {
        if (this.isConnected()) {
            showLoading()
            myOrderPresenter.getMyOrder(
                dateId.toString(), stateId.toString(), shopId.toString(), page.toString(),
                startTime = startDate, endTime = endDate
            )
            myOrderPresenter.getMyOrderTopInfo(dateId.toString(), stateId.toString(), shopId.toString(), page.toString())
        }
    }

    /**
     * Called after an order is closed: it reloads page 1 and the summary without a loading dialog,
     * using the library's network check.
     */
    private fun refreshOrderData() {
        if (NetworkUtils.isConnected()) {
            page = 1
            myOrderPresenter.getMyOrder(dateId.toString(), stateId.toString(), shopId.toString(), page.toString(), startTime = startDate, endTime = endDate)
            myOrderPresenter.getMyOrderTopInfo(dateId.toString(), stateId.toString(), shopId.toString(), page.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        when (eventEntity.tag) {
            "postMyOrderSuccessful" -> {
                // Presenters were created with this class, so the class-name check drops events
                // meant for other screens.
                if (eventEntity.className == MyOrderActivity::class.simpleName) {
                    val list = eventEntity.data as List<MyOrderBean>
                    // The page number comes from the event, not the field, so a first-page reply
                    // always replaces the whole list.
                    if (eventEntity.page == 1) {
                        dataList.clear()
                        // Worked case with pageSize 5: a reply of 5 rows makes the condition
                        // true and keeps more data possible; a reply of 3 rows only ends the load.
                        // The size below 1 test can never be true here because the list is not
                        // empty.
                        if (list.isNotEmpty()) {
                            srlMyOrder.setEnableLoadMore(true)
                            dataList.addAll(list)
                            page++
                            orderAdapter.notifyDataSetChanged()

                            if (list.size < 1 || list.size > pageSize - 1) {
                                srlMyOrder.finishLoadMore()
                                srlMyOrder.setNoMoreData(false)
                            } else {
                                srlMyOrder.finishLoadMore()
                            }
                        } else {
                            // An empty first page shows one placeholder bean built with 1, and
                            // load-more is turned off until a later first-page reply has rows.
                            dataList.add(MyOrderBean(1))
                            orderAdapter.notifyDataSetChanged()
                            srlMyOrder.finishLoadMore()
                            srlMyOrder.setNoMoreData(true)
                            srlMyOrder.setEnableLoadMore(false)
                        }
                    } else {
                        if (list.isNotEmpty()) {
                            dataList.addAll(list)
                            page++
                            orderAdapter.notifyDataSetChanged()
                            if (list.size < 1 || list.size > pageSize - 1) {
                                srlMyOrder.finishLoadMore()
                                srlMyOrder.setNoMoreData(false)
                            } else {
                                srlMyOrder.finishLoadMore()
                            }
                        } else {
                            // An empty later page marks the end of data; page is not advanced.
                            srlMyOrder.finishLoadMore()
                            srlMyOrder.setNoMoreData(true)
                        }
                    }
                }
            }

            "postMyOrderError" -> {
                // Only stops the load-more spinner; no class-name check is made and the list is
                // kept.
                srlMyOrder.finishLoadMore()
            }

            "postMyOrderTopInfoSuccessful" -> {
                if (eventEntity.className == MyOrderActivity::class.simpleName) {
                    val data = eventEntity.data as MyOrderTopInfoBean
                    updateMemberInfo(data)
                }
            }

            "dutyFreeShopList" -> {
                if (eventEntity.className == MyOrderActivity::class.simpleName) {
                    val data = eventEntity.data as List<DutyFreeShopBean>
                    // Shops without a title are skipped; a repeated title overwrites the earlier
                    // id, so only one entry per name is shown.
                    for (bean in data) {
                        val name = bean.title
                        val id = bean.id
                        if (name != null) {
                            shopMap[name] = id
                        }
                    }
                    // The all-shops key stays first because LinkedHashMap keeps the order in which
                    // keys were first inserted.
                    shopPopup.notifyAdapter(ArrayList(shopMap.keys))
                }
            }

            "postCancelOrderSuccessful" -> {
                // Not filtered by class name, so a cancel success from any screen reloads this
                // list.
                refreshOrderData()
            }
        }
    }

    private fun updateMemberInfo(myOrderTopInfoBean: MyOrderTopInfoBean) {
        // Amounts are shown as their toString text; the amount already sent gets a leading plus
        // sign.
        tvMineOrderWaitReRMB.text = myOrderTopInfoBean.money_to_send.toString()
        tvMineOrderUSD.text = myOrderTopInfoBean.money_usd.toString()
        tvMineOrderKRW.text = myOrderTopInfoBean.money_krw.toString()
        tvMineOrderHasRe.text = "+" + myOrderTopInfoBean.money_has_sent
        // A null first order time is stored as empty text.
        firstOrderTime = myOrderTopInfoBean.first_order_time ?: ""
    }

    private fun showPopupWindow() {
        try {
            var mStartDate: Date? = null
            var mEndDate: Date? = null
            // A stored custom range is parsed back so the dialog opens with it preselected; empty
            // fields give null dates.
            if (!TextUtils.isEmpty(startDate)) mStartDate = SimpleDateFormat(pattern).parse(startDate)
            if (!TextUtils.isEmpty(endDate)) mEndDate = SimpleDateFormat(pattern).parse(endDate)
            val dateDialog = DateSelectDialog(this, mStartDate, mEndDate, firstOrderTime)
            dateDialog.setOnFinishClickListener(object : DateSelectDialog.OnClickFinishListener {
                override fun finishClick(mStartDate: Date?, mEndDate: Date?) {
                    chooseDate(mStartDate, mEndDate)
                }
            })
            dateDialog.showPopupWindow()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @SuppressLint("SimpleDateFormat")
    private fun chooseDate(mStartDate: Date?, mEndDate: Date?) {
        // The preset labels are taken again, and the range label is added after them in the custom
        // slot at index 3, which is then marked selected.
        val list = ArrayList(dateMap.keys)
        // The dialog's dates are turned into pattern text here; these strings are what
        // getOrderList sends and what showPopupWindow parses later.
        startDate = SimpleDateFormat(pattern).format(mStartDate)
        endDate = SimpleDateFormat(pattern).format(mEndDate)
        list.add(startDate + " ~ " + endDate)
        datePopup.notifyAdapter(list, list.size - 1)
        tvMineOrderDate.text = "自定义"
        // Id 3 marks a custom range; it is not in dateMap, so the id is set directly.
        dateId = 3
        page = 1
        getOrderList()
    }

}
