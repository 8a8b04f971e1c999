/*
 * The WeChat counterpart of AddBankActivity: adds a WeChat payout account, or, opened from the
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
import kotlinx.android.synthetic.main.activity_add_wx.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddWXActivity : BaseActivity() {
    var wechatBean: PayListBean.WechatBean? = null
    private lateinit var gatheringPresenter: GatheringPresenter
    var viewType = GatheringActivity.ViewType.ADD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_wx)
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
            wechatBean = it as PayListBean.WechatBean
        }
        wechatBean?.let {
            tbAddWX.setTitle("设置微信")
            edtAddWXName.setText(it.name ?: "")
            edtAddWXNum.setText(it.wechat_no ?: "")
            swAddWX.isChecked = it.is_default == 1
        }
    }

    private fun initView() {
        gatheringPresenter = GatheringPresenter(AddWXActivity::class)
        if (viewType == GatheringActivity.ViewType.EDIT) {
            // Only the default flag can be changed; the account itself is unbound and added anew.
            edtAddWXName.isFocusable = false
            edtAddWXNum.isFocusable = false
            tvAddWXUnbind.visibility = View.VISIBLE
            edtAddWXName.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            edtAddWXNum.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
        }
    }

    private fun initEvent() {
        tbAddWX.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        btAddWXFinish.setOnClickListener {
            addWX()
        }
        tvAddWXUnbind.setOnClickListener {
            wechatBean?.let { gatheringPresenter.deletePayMethod(it.id.toString()) }
        }
    }

    private fun addWX() {
        val name = edtAddWXName.text.toString()
        val wechatNum = edtAddWXNum.text.toString()
        val setDefault = if (swAddWX.isChecked) 1 else 0
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShort("请填写收款人姓名")
        } else if (TextUtils.isEmpty(wechatNum)) {
            ToastUtils.showShort("请填写微信号")
        } else if (isConnected()) {
            val bean = wechatBean
            if (bean == null) {
                gatheringPresenter.addPayMethod(name, setDefault.toString(), wechat_no = wechatNum)
            } else {
                gatheringPresenter.editPayMethod(bean.id, name, setDefault.toString(), wechat_no = wechatNum)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(tourEventEntity: TourEventEntity<*>) {
        super.onEvent(tourEventEntity)
        if (tourEventEntity.className == AddWXActivity::class.simpleName) {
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
