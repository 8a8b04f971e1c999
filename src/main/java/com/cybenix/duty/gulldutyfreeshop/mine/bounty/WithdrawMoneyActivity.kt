/*
 * Runs the withdrawal screen: it reads the available balance from the launching intent, asks the
 * presenter for a default payout method, and lets the user type an amount and confirm it. Results
 * come back only as EventBus events filtered by this class's simple name and a tag, so
 * registration in initData must come before postData fires its request. Key presses go through a
 * TextWatcher that trims the input and sets whether the confirm button can be clicked. The button
 * state depends on both the typed amount and payBean, so either change re-runs executeWithdrawBt.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.isDouble
import com.cybenix.duty.baseutils.extension.toDoubleTo2Digits
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.GatheringActivity
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.PayBean
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.PayListBean

import kotlinx.android.synthetic.main.activity_withdraw_money.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 提现界面
 */
class WithdrawMoneyActivity : BaseActivity() {

    /**
     * Created in initData before any request is made, so initEvent and postData can use it safely.
     */
    private lateinit var presenter: MyBountyPresenter
    /**
     * Null until the presenter or the selection screen delivers a PayBean; confirmation is refused
     * while it is null.
     */
    var payBean: PayBean? = null
    /**
     * Upper limit for the withdrawal, read once from the intent extra and defaulting to 0.0 when
     * it is missing.
     */
    var ableNum = 0.00

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_money)
        // initData must run first because initView shows ableNum and postData uses presenter.
        initData()
        initView()
        initEvent()
        postData()
    }

    private fun initData() {
        //注册事件
        EventBus.getDefault().register(this)
        presenter = MyBountyPresenter(WithdrawMoneyActivity::class)
        ableNum = intent.getDoubleExtra("ableNum",0.00)
    }

    private fun initView() {
        tvWithdrawMoneyAbleGet.text = ableNum.toString()
    }

    private fun initEvent() {
        tbWithdraw.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        // The extra flag opens the gathering screen in withdrawal mode; the chosen method comes
        // back through onEvent, not as an activity result.
        flWithdrawTypeRoot.setOnClickListener {
            var intent = Intent(this@WithdrawMoneyActivity, GatheringActivity::class.java)
            intent.putExtra("isWithdrawMoney", true)
            this@WithdrawMoneyActivity.startActivity(intent)
        }
        tvWithdrawMoneyGetAll.setOnClickListener {
            // Fills the full balance formatted to two digits and puts the cursor at the end.
            var ableNumAfter = ableNum.toString().toDoubleTo2Digits()
            edtWithdrawMoneyInput.setText(ableNumAfter)
            edtWithdrawMoneyInput.setSelection(ableNumAfter.length)
        }
        edtWithdrawMoneyInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                executeWithdrawBt(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // A leading "." clears the field. Input with more than two decimals is cut: "12.345"
            // has the dot at index 2, so 6-1-2=3 > 2, and substring(0,5) gives "12.34". setText
            // fires the watcher again, and the shorter text then passes unchanged.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = s.toString()
                if (input.startsWith(".")) {
                    edtWithdrawMoneyInput.setText("")
                    ToastUtils.showShort("最低提现金额为10元!")
                } else if (input.contains(".")) {
                    if (input.length - 1 - input.indexOf(".") > 2) {
                        val truncated = input.substring(0, input.indexOf(".") + 3)
                        edtWithdrawMoneyInput.setText(truncated)
                        edtWithdrawMoneyInput.setSelection(truncated.length)
                        ToastUtils.showShort("小数点后最多有两位小数!")
                    }
                }
            }

        })
        tvWithdrawMoneySure.setOnClickListener {
            val edtInput = edtWithdrawMoneyInput.text.toString()
            // Checks run in order (network, then format and range, then payment method), so only
            // the first failing check shows its toast.
            if (!isConnected(this@WithdrawMoneyActivity)) return@setOnClickListener
            if (!isFormat2GetNum(edtInput)) return@setOnClickListener
            if (payBean != null) {
                presenter.makeSureWithdrawMoney(edtInput.toDouble().toString(),payBean?.id.toString())
            } else {
                ToastUtils.showShort("请选择收款方式!")
            }
        }
    }

    //判断提现按钮的点击状态
    private fun executeWithdrawBt(input: String) {
        // Too much is checked before a missing payBean, so the warning shows even with no method
        // chosen. Amounts below 10 or non-numeric text still enable the button, because
        // isFormat2GetNum catches those on click. A lone "." with a method chosen matches no
        // branch, so the button keeps its previous state.
        if (!TextUtils.isEmpty(input)) {
            if (input.isDouble() && input.toDouble() > ableNum) {//超额
                tvWithdrawMoneyHintWarn.visibility = View.VISIBLE
                tvWithdrawMoneySure.isClickable = false
                tvWithdrawMoneySure.background = resources.getDrawable(R.mipmap.withdraw_bt_no)
            } else if (payBean == null) {//未选择类型
                tvWithdrawMoneyHintWarn.visibility = View.GONE
                tvWithdrawMoneySure.isClickable = false
                tvWithdrawMoneySure.background = resources.getDrawable(R.mipmap.withdraw_bt_no)
            } else if (input != ".") {//已选择类型且不是单独的小数点
                tvWithdrawMoneyHintWarn.visibility = View.GONE
                tvWithdrawMoneySure.isClickable = true
                tvWithdrawMoneySure.background = resources.getDrawable(R.mipmap.bt_bg_long)
            }
        } else {//未输入
            tvWithdrawMoneyHintWarn.visibility = View.GONE
            tvWithdrawMoneySure.isClickable = false
            tvWithdrawMoneySure.background = resources.getDrawable(R.mipmap.withdraw_bt_no)
        }
    }


    //校验输入的提现金额是否合法
    private fun isFormat2GetNum(inputNum: String): Boolean {
        // Order matters: empty, then numeric, then the 10 minimum, then the balance. With ableNum
        // 50, "9.99" fails the minimum, "60" fails the balance, and "10" passes.
        if (TextUtils.isEmpty(inputNum)) {
            ToastUtils.showShort("请输入提现金额!")
            return false
        }
        if (!inputNum.isDouble()) {
            ToastUtils.showShort("您的输入格式不正确!")
            return false
        }
        if (inputNum.toDouble() < 10) {
            ToastUtils.showShort("最小提现金额为10元!")
            return false
        }
        if (inputNum.toDouble() > ableNum) {
            ToastUtils.showShort("超出提现金额范围!")
            return false
        }
        return true
    }

    /**
     * Without a connection no default is requested and the no-method layout stays as inflated.
     */
    private fun postData() {
        if (!isConnected(this)) return
        presenter.getDefaultType()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Every branch requires the event's className to equal this class's simple name, so events
        // meant for other screens are ignored even when they share the tag.
        if (eventEntity.className == WithdrawMoneyActivity::class.java.simpleName && eventEntity.tag == SELECT_WITHDRAW_MONEY_TYPE) {
            val data = eventEntity.data
            if (data is PayBean) {
                rlWithdrawMoneyNoType.visibility = View.GONE
                rlWithdrawMoneyType.visibility = View.VISIBLE
                payBean = data
                setWithdrawType(data)
                // A method may arrive after an amount was typed, so the button is recalculated
                // here.
                executeWithdrawBt(edtWithdrawMoneyInput.text.toString()) //没确认方式可提现时的特殊情况
            }
        } else if (eventEntity.className == WithdrawMoneyActivity::class.java.simpleName && eventEntity.tag == "getDefaultWithdrawMoneyTypeSuccessful") {
            val data = eventEntity.data
            if (data is PayBean) {
                rlWithdrawMoneyNoType.visibility = View.GONE
                rlWithdrawMoneyType.visibility = View.VISIBLE
                payBean = data
                setDefaultType(data)
                executeWithdrawBt(edtWithdrawMoneyInput.text.toString())
            }
        } else if (eventEntity.className == WithdrawMoneyActivity::class.java.simpleName && eventEntity.tag == "getDefaultWithdrawMoneyTypeError") {
            // On failure the no-method row is shown and payBean is left unchanged.
            rlWithdrawMoneyNoType.visibility = View.VISIBLE
            rlWithdrawMoneyType.visibility = View.GONE
        } else if (eventEntity.className == WithdrawMoneyActivity::class.java.simpleName && eventEntity.tag == "postWithdrawMoneySuccessful") {
            // A data value that is not a BountyRecordBean throws on the cast. The exception is
            // only printed, so the screen stays open.
            try {
                val bean = eventEntity.data as BountyRecordBean
                val intent = Intent(this, BountyDetailActivity::class.java)
                intent.putExtra("bountyRecordBean", bean)
                startActivity(intent)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Chooses the display by the payment_type string; any other value leaves the row's icon and
     * text unchanged.
     */
    private fun setDefaultType(data: PayBean) {
        when(data.payment_type){
            "alipay"->{
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.pay_withdraw)
                tvWithdrawMoneyType.text = "支付宝账号"
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.alipay_no
            }
            "bank"->{
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.bank_withdraw)
                tvWithdrawMoneyType.text = data.bank_opening
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.bank_card_number_star
            }
            "wechat"->{
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.weixin_withdraw)
                tvWithdrawMoneyType.text = "微信名称"
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.wechat_no
            }
        }
    }

    private fun setWithdrawType(data: PayBean) {
        // Chooses the display by the runtime subtype of PayBean rather than by a type string. Any
        // other subtype leaves the views as they were.
        when (data) {
            is PayListBean.AlipayBean -> {
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.pay_withdraw)
                tvWithdrawMoneyType.text = "支付宝账号"
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.alipay_no
            }
            is PayListBean.BankBean -> {
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.bank_withdraw)
                tvWithdrawMoneyType.text = data.bank_opening
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.bank_card_number_star
            }
            is PayListBean.WechatBean -> {
                imgWithdrawMoneyAccountIcon.setImageResource(R.mipmap.weixin_withdraw)
                tvWithdrawMoneyType.text = "微信名称"
                tvWithdrawMoneyName.text = data.name
                tvWithdrawMoneyNum.text = data.wechat_no
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initData; without it, the bus would keep delivering
        // events to a destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Holds the tag that onEvent matches for a payment method chosen by the user.
     */
    companion object {
        //支付方式选择事件
        const val SELECT_WITHDRAW_MONEY_TYPE = "selectWithdrawMoneyType"
    }

}
