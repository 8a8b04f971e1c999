/*
 * The Alipay counterpart of AddBankActivity: adds an Alipay payout account, or, opened from the
 * list with "payBean" and "viewType" EDIT, changes its default flag or unbinds it. The requests go
 * through GatheringPresenter, and onEvent closes the screen when one of them succeeds.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import kotlinx.android.synthetic.main.activity_add_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddPayActivity : BaseActivity() {
    var alipayBean: PayListBean.AlipayBean? = null
    private lateinit var gatheringPresenter: GatheringPresenter
    var viewType = GatheringActivity.ViewType.ADD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_pay)
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        intent.getSerializableExtra("viewType")?.let {
            viewType = it as GatheringActivity.ViewType
        }
        intent.getSerializableExtra("payBean")?.let {
            alipayBean = it as PayListBean.AlipayBean
        }
        alipayBean?.let {
            tbAddPay.setTitle("设置支付宝")
            edtAddPayName.setText(it.name ?: "")
            edtAddPayNum.setText(it.alipay_no ?: "")
            swAddPay.isChecked = it.is_default == 1
        }
    }

    private fun initView() {
        gatheringPresenter = GatheringPresenter(AddPayActivity::class)
        if (viewType == GatheringActivity.ViewType.EDIT) {
            // Only the default flag can be changed; the account itself is unbound and added anew.
            edtAddPayName.isFocusable = false
            edtAddPayNum.isFocusable = false
            tvAddPayUnbind.visibility = View.VISIBLE
            edtAddPayName.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            edtAddPayNum.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
        }
    }

    private fun initEvent() {
        tbAddPay.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        btAddPayFinish.setOnClickListener {
            addPay()
        }
        tvAddPayUnbind.setOnClickListener {
            alipayBean?.let { gatheringPresenter.deletePayMethod(it.id.toString()) }
        }
    }

    private fun addPay() {
        val name = edtAddPayName.text.toString()
        val alipayNum = edtAddPayNum.text.toString()
        val setDefault = if (swAddPay.isChecked) 1 else 0
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShort("请填写收款人姓名")
        } else if (TextUtils.isEmpty(alipayNum)) {
            ToastUtils.showShort("请填写支付宝账号")
        } else if (isConnected()) {
            val bean = alipayBean
            if (bean == null) {
                gatheringPresenter.addPayMethod(name, setDefault.toString(), alipay_no = alipayNum)
            } else {
                gatheringPresenter.editPayMethod(bean.id, name, setDefault.toString(), alipay_no = alipayNum)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(tourEventEntity: TourEventEntity<*>) {
        super.onEvent(tourEventEntity)
        if (tourEventEntity.className == AddPayActivity::class.simpleName) {
            // A failed request leaves the form open (the presenter shows the message).
            when (tourEventEntity.tag) {
                GatheringPresenter.ADD_PAY_METHOD_SUCCESSFUL,
                GatheringPresenter.EDIT_PAY_METHOD_SUCCESSFUL,
                GatheringPresenter.DELETE_PAY_METHOD_SUCCESSFUL -> finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
