/*
 * Shows a form for adding a bank card, or for changing the default flag of a saved one and
 * unbinding it. In onCreate the intent extras are read, the fields are filled, and then each mode
 * gets its own focus rules and hints. The finish button checks the form and then asks
 * GatheringPresenter to add or edit the card. The unbind link asks it to delete the card. Results
 * come back as EventBus events, and onEvent closes the screen when one of them arrives.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.checkBankCard
import com.cybenix.duty.baseutils.utils.BankInfoBean
import com.cybenix.duty.baseutils.widget.HintDialog
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import kotlinx.android.synthetic.main.activity_add_bank.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @description 添加银行卡界面   注：设置默认、或者点击某一条数据来实现设置、编辑时，弹出的可编辑框的界面
 */
class AddBankActivity : BaseActivity() {
    /**
     * The add or edit choice in addBank depends only on whether this is null, not on viewType.
     */
    var bankBean:PayListBean.BankBean? = null  //编辑、设置默认的时
    private lateinit var gatheringPresenter : GatheringPresenter
    /**
     * Stays ADD when the intent carries no "viewType" extra. initView only acts on the EDIT and
     * ADD values.
     */
    var viewType = GatheringActivity.ViewType.ADD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_bank)
        // Registration has to come before any request is sent, or onEvent would miss its result.
        // onDestroy removes it again.
        EventBus.getDefault().register(this)
        // initData has to run before initView, because initView reads the viewType and bankBean
        // that initData sets.
        initData()
        initView()
        initEvent()
    }

    /**
     * 初始化数据
     */
    private fun initData(){
        // The extra is cast without a type check, so it must be a GatheringActivity.ViewType when
        // present.
        intent.getSerializableExtra("viewType")?.let {
            viewType = it as GatheringActivity.ViewType
        }
        intent.getSerializableExtra("payBean")?.let {
            bankBean = it as PayListBean.BankBean
        }
        //若数据不为空，则是编辑、默认功能，绑定数据显示
        bankBean?.let {
            tbAddBank.setTitle("设置银行卡")
            val bankNumber = it.bank_card_number ?: ""
            edtAddBankNum.setText(bankNumber)
            edtAddBankHoldCard.setText(it.name ?:"")
            // The empty check comes first, so a missing card number shows the placeholder labels.
            // A saved number that fails checkBankCard also falls back to the placeholders.
            if (!TextUtils.isEmpty(bankNumber) && checkBankCard(bankNumber)){
                val bankInfoBean = BankInfoBean(bankNumber)
                tvAddBankBelong.text = bankInfoBean.bankName
                tvAddBankType.text = bankInfoBean.cardType
            }else{
                tvAddBankBelong.text = "发卡银行"
                tvAddBankType.text = "发卡类型"
            }
            // A value of 1 turns the switch on. A value of 0, any other number or null leaves it
            // off.
            swAddBank.isChecked = it.is_default == 1   //是否设置为默认：1 是，其它不是
        }
    }

    /**
     * 初始化视图显示
     */
    private fun initView(){
        // The presenter gets this class, and onEvent then matches replies against its simple name.
        gatheringPresenter = GatheringPresenter(AddBankActivity::class)
        if (viewType == GatheringActivity.ViewType.EDIT){
            //编辑状态时，不能编辑收款人、银行卡号，显示解除绑定按钮
            edtAddBankHoldCard.isFocusable = false
            edtAddBankNum.isFocusable = false
            tvAddBankUnbind.visibility = View.VISIBLE

            edtAddBankHoldCard.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            edtAddBankNum.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            tvAddBankBelong.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
            tvAddBankType.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.only_set_default))
            }
        }else if (viewType == GatheringActivity.ViewType.ADD){
            edtAddBankHoldCard.isFocusable = true
            edtAddBankNum.isFocusable = true
            // In ADD mode the bank and type labels only show a hint. They are filled in from the
            // card number, never by hand.
            tvAddBankBelong.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.click_bank_no_hint))
            }
            tvAddBankType.setOnClickListener {
                ToastUtils.showShort(resources.getString(R.string.click_bank_no_hint))
            }
        }
    }

    /**
     * 初始化事件监听
     */
    private fun initEvent(){
        tbAddBank.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })

        btAddBankFinish.setOnClickListener {
            addBank()
        }
        edtAddBankNum.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // This runs on every edit. For example, a number that is only partly typed fails
                // checkBankCard and resets both labels to their placeholders.
                if (!TextUtils.isEmpty(text) && checkBankCard(text)){
                    val bankInfoBean = BankInfoBean(text)
                    tvAddBankBelong.text = bankInfoBean.bankName
                    tvAddBankType.text = bankInfoBean.cardType
                }
                else{
                    tvAddBankBelong.text = "发卡银行"
                    tvAddBankType.text = "发卡类型"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        imgAddBankHoldCard.setOnClickListener {
            HintDialog(this).setTitle("持卡人说明").setContent(resources.getString(R.string.hold_card_person_hint)).setCancelButtonVisibility(View.GONE).show()
        }
        imgAddBankCardType.setOnClickListener {
            HintDialog(this).setTitle("卡类型说明").setContent(resources.getString(R.string.bank_card_type_hint)).setCancelButtonVisibility(View.GONE).show()
        }
        //解除绑定
        tvAddBankUnbind.setOnClickListener {
            // Nothing is sent when there is no saved card or its id is null.
            bankBean?.id?.let { id -> gatheringPresenter.deletePayMethod(id.toString()) }
        }
    }

    /**
     * 添加银行卡、编辑银行卡、设置默认银行卡
     */
    private fun addBank(){
        val holdCard = edtAddBankHoldCard.text.toString()
        val bankNum = edtAddBankNum.text.toString()
        // This is the bank name that the TextWatcher derived from the number, because the checks
        // below only let valid numbers through.
        val bankBelong = tvAddBankBelong.text.toString()
        // The switch state becomes 1 or 0, and the presenter receives it as a string.
        val setDefault = if (swAddBank.isChecked) 1 else 0
        if (TextUtils.isEmpty(holdCard)){
            ToastUtils.showShort("请填写持卡人")
        }
        else if (TextUtils.isEmpty(bankNum)){
            ToastUtils.showShort("请填写银行卡号")
        }
        else if (!checkBankCard(bankNum)){
            ToastUtils.showShort("请填写正确格式的银行卡号")
        }
        else{
            // With no connection nothing is sent and the screen stays open.
            if (isConnected()){
                if (bankBean == null){
                    gatheringPresenter.addPayMethod(holdCard,setDefault.toString(),bank_card_number = bankNum,bank_opening = bankBelong)
                }else{
                    // Editing sends the saved card's id along with the current form values.
                    gatheringPresenter.editPayMethod(bankBean?.id!!,holdCard,setDefault.toString(),bank_card_number = bankNum,bank_opening = bankBelong)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(tourEventEntity : TourEventEntity<*>) {
        super.onEvent(tourEventEntity)
        // Events addressed to other screens are skipped.
        if (tourEventEntity.className == AddBankActivity::class.simpleName){
            // Success and failure both close the screen for add and edit, but only success closes
            // it for delete. Any other tag leaves it open.
            if (tourEventEntity.tag == "addPayMethodSuccessful"){

                finish()
            }else if (tourEventEntity.tag == "addPayMethodError"){

                finish()
            }else if (tourEventEntity.tag == "editPayMethodSuccessful"){

                finish()
            }else if (tourEventEntity.tag == "editPayMethodError"){

                finish()
            }else if (tourEventEntity.tag == "deletePayMethodSuccessful"){

                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This ends the EventBus registration made in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
