/*
 * Shows one order's details. The order passed in the starting intent fills the amount fields at
 * once. A detail request then follows, and the screen is refilled when a matching event arrives on
 * the main thread. Event delivery depends on registering with EventBus in initData, before any
 * request, and unregistering in onDestroy. The close-order button asks for confirmation and sends
 * a cancel request, whose result changes only the status fields and operations of the held order
 * before the screen is redrawn.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.text.TextUtils
import android.view.View

import cn.xiaoneng.coreapi.ChatParamsBody

import com.bumptech.glide.Glide
import com.dutyfree.xiaoneng.CustomService
import com.dutyfree.xiaoneng.NativeLoad
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.CommonDialog
import com.cybenix.duty.baseutils.widget.HintDialog
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.OnRightClickListener
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity

import kotlinx.android.synthetic.main.activity_my_order_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyOrderDetailActivity : BaseActivity() {

    /**
     * Created in initData; both the detail request and the cancel request on this screen go
     * through it.
     */
    private lateinit var myOrderPresenter : MyOrderPresenter

    /**
     * Set from the intent extra in initData. The screen needs that extra, since initView, postData
     * and the click handlers all read this field, and an unset lateinit field throws when read.
     */
    private lateinit var myOrderBean : MyOrderBean

    /**
     * Receipt image URL from the latest updateView. It stays empty when the order has no picture,
     * which keeps the image click from opening the viewer.
     */
    private var picturePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_order_detail)

        // Must run first: it registers for events and sets the presenter and order that the
        // following calls read.
        initData()

        initView()

        // Runs after initView, so the amounts from the passed order are already visible while the
        // full detail loads.
        postData()

        initEvent()

    }

    private fun initEvent() {
        tbOrderDetailTitle.onBackClickListener = object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        }
        tbOrderDetailTitle.onRightClickListener = object : OnRightClickListener {
            override fun onClick() {
                val chatParamsBody: ChatParamsBody = ChatParamsBody()
                // Chat opens with an empty parameter body, the settings id from NativeLoad and
                // ServiceChatActivity as the screen that hosts it.
                val loadSettingId: String = NativeLoad.getInstance().loadSettingId()
                CustomService.getInstance().startChat(this@MyOrderDetailActivity, loadSettingId, "在线客服", chatParamsBody, ServiceChatActivity::class.java)
            }
        }
        //点击图片
        imgOrderDetailPhoto.setOnClickListener {
            if (!TextUtils.isEmpty(picturePath)) {
                val intent = Intent(this@MyOrderDetailActivity, PhotoViewActivity::class.java)
                intent.putExtra("photoViewUrl", picturePath)
                //获取ActivityOptionsCompat实例
                val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this@MyOrderDetailActivity, it, "photoView")
                startActivity(intent, compat.toBundle())
            }
        }
        //关闭订单
        tvMyOrderDetailCloseOrder.setOnClickListener {
            // Without a connection the tap does nothing and no dialog appears.
            if (myOrderBean != null && isConnected(this@MyOrderDetailActivity)) {
                CommonDialog(this@MyOrderDetailActivity)
                    .setTitle("提示信息")
                    .setContent("订单关闭后将无法再次操作")
                    .setOnConfirmClickListener(object : CommonDialog.OnConfirmClickListener {
                        override fun onConfirmClick() {
                            // Runs only after the user confirms. The outcome is handled in onEvent
                            // under the postCancelOrderSuccessful tag.
                            myOrderPresenter.postCancelOrder(myOrderBean.id.toString())
                        }
                    })
                    .show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        if (myOrderBean != null) {
            val currency_text = myOrderBean.currency_text
            // When the currency text is null or empty, the cost title keeps the text from the
            // layout.
            if (currency_text != null && !TextUtils.isEmpty(currency_text)) {
                tvOrderDetailCostTitle.text = "消费金额($currency_text)"
            }
            // Symbol and total are joined without a space, so symbol "$" and total 12.5 show
            // "$12.5".
            tvOrderDetailCostUS.text = "${myOrderBean.currency_symbol}${myOrderBean.total}"
            tvOrderDetailReNumRMB.text = "+${myOrderBean.total_rebate}"
            tvOrderDetailReRebate.text = myOrderBean.rebate_value_text
        }

    }

    private fun postData() {
        // Offline, no request is made and the screen keeps only what initView filled in.
        if (isConnected(this@MyOrderDetailActivity)) {
            myOrderPresenter.getMyOrderDetail(myOrderBean.id.toString())
        }
    }

    private fun initData() {
        EventBus.getDefault().register(this)
        myOrderPresenter = MyOrderPresenter(MyOrderDetailActivity::class)

        // A missing extra leaves the field unset; a value of any other type fails the cast.
        val myOrderBean = intent.getSerializableExtra("myOrderBean")
        if (myOrderBean != null) {
            this.myOrderBean = myOrderBean as MyOrderBean
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(tourEventEntity: TourEventEntity<*>) {
        super.onEvent(tourEventEntity)
        // EventBus hands every TourEventEntity to all registered subscribers, so events meant for
        // other screens are dropped by this class-name check.
        if (tourEventEntity.className == MyOrderDetailActivity::class.simpleName) {
            when {
                tourEventEntity.tag == "postMyOrderDetailSuccessful" -> {
                    if (tourEventEntity.className == MyOrderDetailActivity::class.simpleName) {
                        // The loaded bean is shown directly; the held myOrderBean is not replaced
                        // by it.
                        updateView(tourEventEntity.data as MyOrderBean)
                    }
                }
                tourEventEntity.tag == "postCancelOrderSuccessful" -> {
                    val data = tourEventEntity.data as MyCancelOrderBean?
                    val orders = data?.orders
                    if (orders != null && orders.isNotEmpty()) {
                        val myOrderBean: MyOrderBean = orders[0]
                        // Only the first returned order is checked, and only if its id matches the
                        // held one. Other fields are kept, so the redraw shows the held order with
                        // the new status, status text and operations.
                        if (this.myOrderBean.id == myOrderBean.id) {
                            this.myOrderBean.status = myOrderBean.status
                            this.myOrderBean.status_text = myOrderBean.status_text
                            this.myOrderBean.operations = myOrderBean.operations
                            updateView(this.myOrderBean)
                        }
                    }
                }
            }
        }
    }

    private fun updateView(orderBean: MyOrderBean?) {
        if (orderBean != null) {
            tvOrderDetailState.text = orderBean.status_text
            tvOrderDetailState.setTextColor(
                when (orderBean.status) {
                    0 -> {
                        Color.rgb(255, 154, 23)
                    }
                    1 -> {
                        Color.rgb(21, 202, 86)
                    }
                    2, 3, 5 -> {
                        Color.rgb(251, 70, 79)
                    }
                    4 -> {
                        Color.rgb(17, 165, 70)
                    }
                    6 -> {
                        Color.rgb(2, 130, 48)
                    }
                    7 -> {
                        Color.rgb(250, 103, 14)
                    }
                    else -> Color.parseColor("#333333")
                }
            )
            tvOrderDetailDutyFreeName.text = orderBean.dutyfree_name
            tvOrderDetailTeamNum.text = orderBean.group_code_text
            tvOrderDetailReceiptNo.text = orderBean.order_no_text
            tvOrderDetailBuyDate.text = orderBean.order_at_text
            tvOrderDetailTypeName.text = orderBean.brand_name
            val created_at_text = orderBean.created_at_text
            if (!TextUtils.isEmpty(created_at_text)) {
                try {
                    // The first space-separated piece is shown, so "A B" shows "A"; text with no
                    // space is shown whole. If the text is empty, the previous value stays.
                    val list = created_at_text?.split(" ")
                    tvOrderDetailApplyDate.text = list?.get(0) ?: "--"
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            //返现方式：0-普通返点,1现金返点
            when (orderBean.cashback_mode) {
                0 -> {//0-普通返点
                    // Mode 0 hides the discount row. A mode other than 0 or 1 changes none of the
                    // discount row, mode or formula views.
                    llOrderDetailDiscountNum.visibility = View.GONE
                    tvOrderDetailModeType.text = "普通返点"
                    tvOrderDetailCalculateType.text = "消费金额*返现比例"
                }
                1 -> {//1-现金返点
                    llOrderDetailDiscountNum.visibility = View.VISIBLE
                    tvOrderDetailDiscountNum.text = orderBean.discount_amount.toString()
                    tvOrderDetailModeType.text = "现金返点"
                    tvOrderDetailCalculateType.text = "商品原价*返现比例-折扣金额"
                }
            }
            //小票图片
            val picture = orderBean.picture
            // A null picture becomes an empty path. Glide is still called with it, and the click
            // handler then ignores taps.
            picturePath = picture ?: ""
            Glide.with(this@MyOrderDetailActivity).load(picturePath).into(imgOrderDetailPhoto)
            //状态提示
            when(orderBean.status) {
                // Status 8 shows the hint icon only when the order has a non-empty remark;
                // statuses 0, 2, 3, 4 and 6 always show it.
                0, 6 -> imgMyOrderDetailStateHint.visibility = View.VISIBLE
                8 -> imgMyOrderDetailStateHint.visibility = if (!TextUtils.isEmpty(orderBean.remark)) View.VISIBLE else View.GONE
                2,3,4 -> imgMyOrderDetailStateHint.visibility = View.VISIBLE
                else -> imgMyOrderDetailStateHint.visibility = View.GONE
            }
            if (imgMyOrderDetailStateHint.visibility == View.VISIBLE) {
                // A new listener is set each time the icon is visible and replaces the earlier
                // one. The status used is the one from this updateView call.
                imgMyOrderDetailStateHint.setOnClickListener {
                    val status = orderBean.status
                    HintDialog(this@MyOrderDetailActivity)
                        .setTitle("订单状态说明")
                        .setContent(
                            if (!TextUtils.isEmpty(orderBean.remark)) {
                                orderBean.remark!!
                            } else {
                                when (status) {
                                    0 -> "审核人员根据您上传的小票，为您录入团号、票号、以及金额等信息"
                                    2 -> "该笔小票已上传或有相同订单，可联系客服进行确认"
                                    3 -> "小票信息不准确或者团号出现错误"
                                    4 -> "审核人员最终确认您的信息无误，进入汇款阶段。如您没有填写收款信息，请在“我的”--“收款信息”中设置"
                                    6 -> "已成功汇入您的默认收款账户，期待下次与您的相遇"
                                    8 -> orderBean.remark!!
                                    else -> ""
                                }
                            }
                        )
                        .setCancelButtonVisibility(View.GONE)
                        .show()
                }
            }
            val operations = orderBean.operations
            // The close-order area appears only when the order's operation list contains "cancel".
            // A null or empty list hides it.
            rlMyOrderDetailRoot.visibility = if (operations!= null && operations.isNotEmpty() && operations.contains("cancel")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initData, so no further events are delivered to this
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }
}
