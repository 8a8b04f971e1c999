/*
 * The Alipay counterpart of AddBankActivity: adds an Alipay payout account, or, opened from the
 * list with "payBean" and "viewType" EDIT, changes its default flag or unbinds it. The requests go
 * through GatheringPresenter, and onEvent closes the screen when one of them succeeds.
 * AddWXActivity is the same screen for WeChat: it overrides the layout, the bean type and the texts.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import kotlinx.android.synthetic.main.activity_add_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The view fields are lateinit and assigned only in setLayout. onCreate therefore runs setLayout
 * before initData, initView and initEvent. Subclasses override setLayout, beanClass, numberOf,
 * save and the texts.
 */
open class AddPayActivity : BaseActivity() {
    /**
     * Null means a new account is added; otherwise save edits this bean by id and unbinding
     * deletes it.
     */
    var payBean: PayBean? = null
    protected lateinit var gatheringPresenter: GatheringPresenter
    /**
     * Stays ADD unless the "viewType" extra says otherwise.
     */
    var viewType = GatheringActivity.ViewType.ADD
    protected lateinit var tbAdd: TitleBar
    protected lateinit var edtName: EditText
    protected lateinit var edtNum: EditText
    protected lateinit var swDefault: SwitchCompat
    protected lateinit var btFinish: View
    protected lateinit var tvUnbind: View
    /**
     * initData casts the "payBean" extra with this class, so an extra of another type throws
     * ClassCastException.
     */
    protected open val beanClass: Class<out PayBean> = PayListBean.AlipayBean::class.java
    protected open val editTitle = "设置支付宝"
    protected open val emptyNumHint = "请填写支付宝账号"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayout()
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    protected open fun setLayout() {
        setContentView(R.layout.activity_add_pay)
        tbAdd = tbAddPay
        edtName = edtAddPayName
        edtNum = edtAddPayNum
        swDefault = swAddPay
        btFinish = btAddPayFinish
        tvUnbind = tvAddPayUnbind
    }

    /**
     * Supplies the account number that is shown when editing.
     */
    protected open fun numberOf(bean: PayBean) = bean.alipay_no

    /**
     * With no bean it adds an account; otherwise it edits the bean's id. The number goes in the
     * named alipay_no argument.
     */
    protected open fun save(bean: PayBean?, name: String, setDefault: String, num: String) {
        if (bean == null) {
            gatheringPresenter.addPayMethod(name, setDefault, alipay_no = num)
        } else {
            gatheringPresenter.editPayMethod(bean.id, name, setDefault, alipay_no = num)
        }
    }

    private fun initData() {
        // Without the extra, viewType keeps ADD.
        intent.getSerializableExtra("viewType")?.let {
            viewType = it as GatheringActivity.ViewType
        }
        intent.getSerializableExtra("payBean")?.let {
            payBean = beanClass.cast(it)
        }
        // The form is filled and retitled only when a bean was passed. An is_default of 1 turns
        // the switch on, and any other value leaves it off.
        payBean?.let {
            tbAdd.setTitle(editTitle)
            edtName.setText(it.name ?: "")
            edtNum.setText(numberOf(it) ?: "")
            swDefault.isChecked = it.is_default == 1
        }
    }

    private fun initView() {
        // Keyed with the runtime class, so an AddWXActivity gets events under its own name, which
        // onEvent matches with this::class.simpleName.
        gatheringPresenter = GatheringPresenter(this::class)
        if (viewType == GatheringActivity.ViewType.EDIT) {
            // Only the default flag can be changed; the account itself is unbound and added anew.
            edtName.isFocusable = false
            edtNum.isFocusable = false
            tvUnbind.visibility = View.VISIBLE
            edtName.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            edtNum.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
        }
    }

    private fun initEvent() {
        tbAdd.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        btFinish.setOnClickListener {
            addPay()
        }
        tvUnbind.setOnClickListener {
            // Without a payBean, unbinding does nothing; the id is sent as a string.
            payBean?.let { gatheringPresenter.deletePayMethod(it.id.toString()) }
        }
    }

    private fun addPay() {
        val name = edtName.text.toString()
        val num = edtNum.text.toString()
        // Sent as the string "1" or "0".
        val setDefault = if (swDefault.isChecked) 1 else 0
        // The name is checked before the number, and only the first failure's toast is shown.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShort("请填写收款人姓名")
        } else if (TextUtils.isEmpty(num)) {
            ToastUtils.showShort(emptyNumHint)
        } else if (isConnected()) {
            save(payBean, name, setDefault.toString(), num)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(tourEventEntity: TourEventEntity<*>) {
        super.onEvent(tourEventEntity)
        // Compared with the runtime class name, so each subclass reacts only to its own requests.
        if (tourEventEntity.className == this::class.simpleName) {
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
