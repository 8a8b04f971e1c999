/*
 * Lists the user's saved payout accounts (Alipay, bank card and WeChat) and lets the user add,
 * edit, unbind or, in withdrawal mode, pick one of them. Data moves over EventBus:
 * GatheringPresenter requests are answered by TourEventEntity events in onEvent, which refill the
 * shared dataList and set which buttons the two footer views show. Add, edit and delete events
 * also trigger a reload. onCreate must run initView before initData and initEvent, because
 * initView creates the presenter, adapter and footers that the other two use.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.CommonDialog
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.mine.bounty.WithdrawMoneyActivity
import com.cybenix.duty.gulldutyfreeshop.widget.FirstFootViewGathering
import com.cybenix.duty.gulldutyfreeshop.widget.FootViewGathering
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_gathering.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GatheringActivity : BaseActivity() {
    var isWithdrawMoney: Boolean = false //是否是进入的提现选择
    /**
     * The adapter holds this same list instance, and notifyAdapter refills it in place, so
     * reassigning it would detach it from the adapter.
     */
    private var dataList = ArrayList<PayBean>()
    lateinit var gatheringPresenter: GatheringPresenter
    lateinit var gatheringAdapter: GatheringListAdapter
    lateinit var footViewGathering: FootViewGathering
    lateinit var firstFootViewGathering: FirstFootViewGathering

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gathering)
        // Registered before initData sends its first request, so the reply event can reach
        // onEvent; paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // Read before initView, because the adapter takes this flag when it is constructed.
        isWithdrawMoney = intent.getBooleanExtra("isWithdrawMoney", false)
        initView()
        initData()
        initEvent()
    }

    private fun initEvent() {
        tbGathering.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }

        })

        // Both footers report a type index, and start2Add maps that index to an add screen.
        footViewGathering.setOnItemClickListener(object : FootViewGathering.OnItemClickListener {
            override fun onClick(index: Int) {
                start2Add(index)
            }
        })
        firstFootViewGathering.setOnItemClickListener(object : FootViewGathering.OnItemClickListener {
            override fun onClick(index: Int) {
                start2Add(index)
            }
        })
        srlGathering.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The refresh indicator is stopped in onEvent when the list reply arrives, or here
                // when offline, since no request goes out.
                if (isConnected()) {
                    gatheringPresenter.getPayList()
                } else {
                    srlGathering.finishRefresh()
                }
            }
        })
    }

    fun start2Add(index: Int) {
        var intent = Intent()
        // Index 0 opens the WeChat form, 1 opens the bank form and 2 opens the Alipay form
        // (AddPayActivity).
        when (index) {
            0 -> {
                intent.setClass(this@GatheringActivity, AddWXActivity::class.java)
            }
            1 -> {
                intent.setClass(this@GatheringActivity, AddBankActivity::class.java)
            }
            2 -> {
                intent.setClass(this@GatheringActivity, AddPayActivity::class.java)
            }
        }
        startActivity(intent)
    }

    private fun initData() {
        if (isConnected()) {
            // The loading view is shown only when a request is actually sent.
            showLoading()
            gatheringPresenter.getPayList()
        }
    }

    private fun initView() {
        // The presenter is given this class, and onEvent accepts list replies only when their
        // className matches GatheringActivity's simple name.
        gatheringPresenter = GatheringPresenter(GatheringActivity::class)
        gatheringAdapter = GatheringListAdapter(this, R.layout.item_gathering_list, dataList, isWithdrawMoney)
        rcvGathering.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        gatheringAdapter.bindToRecyclerView(rcvGathering)
        gatheringAdapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // This is the layer revealed by swiping; the user confirms, then the account is
                // unbound according to its bean type.
                if (view.id == R.id.rlGatheringItemBottom) {//删除
                    if (isConnected()) {
                        CommonDialog(this@GatheringActivity).setTitle("提示信息")
                                .setContent("是否解除绑定？")
                                .setOnConfirmClickListener(object : CommonDialog.OnConfirmClickListener {
                                    override fun onSuccess(dialog: Dialog, content: String) {
                                        dialog.dismiss()
                                        var data = adapter.data[position]
                                        // The bean subtype selects the Constant type that is sent
                                        // with the id; onEvent reloads the list when a
                                        // deletePayMethodSuccessful event arrives.
                                        if (data is PayListBean.BankBean) {
                                            var id = data.id.toString()
                                            gatheringPresenter.deleteMethod(id, Constant.BANK)
                                        } else if (data is PayListBean.AlipayBean) {
                                            var id = data.id.toString()
                                            gatheringPresenter.deleteMethod(id, Constant.ALIPAY)
                                        } else if (data is PayListBean.WechatBean) {
                                            var id = data.id.toString()
                                            gatheringPresenter.deleteMethod(id, Constant.WECHAT)
                                        }
                                    }

                                }).show()
                    }
                } else if (view.id == R.id.rlGatheringItemRoot) {//编辑
                    var data = adapter.data[position]
                    // In withdrawal mode, the tapped account is posted as selectWithdrawMoneyType,
                    // addressed by WithdrawMoneyActivity's simple name, and this screen then
                    // closes.
                    if (isWithdrawMoney && data is PayBean) {//返回给提现页面
                        var activityName = WithdrawMoneyActivity::class.java.simpleName
                        val eventEntity = TourEventEntity("selectWithdrawMoneyType", data, activityName)
                        EventBus.getDefault().post(eventEntity)
                        finish()
                    } else {
                        // Otherwise the matching add form opens in EDIT mode, with the bean passed
                        // as the payBean extra.
                        var intent = Intent()
                        if (data is PayListBean.AlipayBean) {
                            intent.setClass(this@GatheringActivity, AddPayActivity::class.java)
                            intent.putExtra("payBean", data)
                        } else if (data is PayListBean.BankBean) {
                            intent.setClass(this@GatheringActivity, AddBankActivity::class.java)
                            intent.putExtra("payBean", data)
                        } else if (data is PayListBean.WechatBean) {
                            intent.setClass(this@GatheringActivity, AddWXActivity::class.java)
                            intent.putExtra("payBean", data)
                        }
                        intent.putExtra("viewType", ViewType.EDIT)
                        startActivity(intent)
                    }
                }
            }

        }
        // Footers are shown after all rows, in the order they are added; notifyAdapter decides
        // which buttons each one shows.
        firstFootViewGathering = FirstFootViewGathering(this)
        gatheringAdapter.addFooterView(firstFootViewGathering)
        footViewGathering = FootViewGathering(this)
        gatheringAdapter.addFooterView(footViewGathering)
        gatheringAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list as all Alipay entries, then bank entries, then WeChat entries; null or
     * empty groups are skipped and their flag stays false.
     */
    private fun notifyAdapter(payListBean: PayListBean) {
        dataList.clear()
        var hasAlipay = false
        var hasBank = false
        var hasWechat = false
        if (payListBean.alipay != null && payListBean.alipay!!.size > 0) {
            hasAlipay = true
            dataList.addAll(payListBean.alipay!!)
        }
        if (payListBean.bank != null && payListBean.bank!!.size > 0) {
            hasBank = true
            dataList.addAll(payListBean.bank!!)
        }
        if (payListBean.wechat != null && payListBean.wechat!!.size > 0) {
            hasWechat = true
            dataList.addAll(payListBean.wechat!!)
        }
        gatheringAdapter.notifyDataSetChanged()
        // footViewGathering gets buttons for the types already bound and firstFootViewGathering
        // gets the rest, with arguments in the order bank, wechat, alipay; for example, only a
        // bank card bound gives (true,false,false) and (false,true,true).
        footViewGathering.setViewVisibility(hasBank, hasWechat, hasAlipay)
        firstFootViewGathering.setViewVisibility(!hasBank, !hasWechat, !hasAlipay)
    }

    /**
     * Runs on the main thread, so views are updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.tag == "postAllPayMethodSuccessful") {
            // Only list replies addressed to this screen are applied and stop the refresh
            // animation.
            if (eventEntity.className == GatheringActivity::class.java.simpleName) {//msg success
                srlGathering.finishRefresh()
                val allPayMethodBean = eventEntity.data as PayListBean
                if (allPayMethodBean != null) {
                    notifyAdapter(allPayMethodBean)
                }
            }
        } else if (eventEntity.tag == "addPayMethodSuccessful") {
            if (isConnected()) {
                gatheringPresenter.getPayList()
            }
        } else if (eventEntity.tag == "deletePayMethodSuccessful") {
            if (isConnected()) {
                gatheringPresenter.getPayList()
            }
        } else if (eventEntity.tag == "editPayMethodSuccessful") {
            if (isConnected()) {
                gatheringPresenter.getPayList()
            }
        }
    }

    /**
     * Serializable so that it can travel as the viewType intent extra.
     */
    enum class ViewType : java.io.Serializable {
        ADD, EDIT
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
