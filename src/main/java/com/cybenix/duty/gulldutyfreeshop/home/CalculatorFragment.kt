/*
 * Calculator screen that works out cashback in one of two modes: the mode string, "0" or "1",
 * picks which input fields and labels are shown and which result event is accepted. Brand and shop
 * are picked in CalculatorSearchActivity, started for a result, and handed back through
 * setBrandBean and setShopBean. executeCalculator checks the inputs and calls
 * presenter.postCalculator. Results arrive later as EventBus events on onEvent, and disposeData
 * refills the list the adapter shows. setCashBackMode has to run before initData, and initView has
 * to build the adapter before any result event can be handled.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.coorchice.library.SuperTextView
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.setDecimalsNum
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CalculatorFragment: BaseFragment2() {

    lateinit var presenter: HomePresenter
    lateinit var adapter: CalculatorResultAdapter
    /**
     * Stays null until a shop is picked, or until setBrandBean fills in a default;
     * executeCalculator refuses to post while it is null.
     */
    private var shopBean: CalculatorSearchShopBean ? = null
    private var brandBean: CalculatorSearchBrandBean ? = null
    private val resultList = ArrayList<CalculatorResultBean>()
    /**
     * The Chinese comments mark "0" as deduct-then-cashback and "1" as spend-threshold cashback.
     * Any other value keeps the layout's default fields and matches neither result tag in onEvent.
     */
    private var cashBackMode:String ? = ""

    override fun getLayoutId(): Int {
        return R.layout.fragment_calculator
    }

    override fun initData() {
        EventBus.getDefault().register(this)//订阅
        // A value in the arguments wins; if there are no arguments or no such key, the field keeps
        // its current value.
        cashBackMode = arguments?.getString("cashBackMode") ?: cashBackMode
        // The class is passed to the presenter, and onEvent keeps only events whose className
        // equals this class's simple name.
        presenter = HomePresenter(CalculatorFragment::class)
    }

    override fun initView() {
        // Mode "0" hides the discount row, because the price typed in is already the discounted
        // amount.
        if (cashBackMode == "0"){//扣后返现
            requireView().findViewById<LinearLayout>(R.id.llCalculatorProductDiscountPriceRoot).visibility = View.GONE//商品优惠金额
            requireView().findViewById<TextView>(R.id.tvCalculatorRealPriceTitle).text = "折后金额"//计算金额
            requireView().findViewById<EditText>(R.id.edtCalculatorPrice).hint = "购买时折后金额"//计算金额
        }else if (cashBackMode == "1"){//满购返现
            requireView().findViewById<LinearLayout>(R.id.llCalculatorProductDiscountPriceRoot).visibility = View.VISIBLE//商品优惠金额
            requireView().findViewById<TextView>(R.id.tvCalculatorRealPriceTitle).text = "商品原价"//计算金额
            requireView().findViewById<EditText>(R.id.edtCalculatorPrice).hint = "购买时商品原价"//计算金额
        }

        // The adapter gets the same resultList instance, so disposeData's in-place changes show up
        // after notifyDataSetChanged. context!! throws if the fragment is detached.
        adapter = CalculatorResultAdapter(context!!, resultList)
        requireView().findViewById<RecyclerView>(R.id.rcvCalculatorResult).layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
        adapter.bindToRecyclerView(requireView().findViewById<RecyclerView>(R.id.rcvCalculatorResult))

    }

    override fun initEvent() {
        requireView().findViewById<SuperTextView>(R.id.tvCalculatorChooseBrand).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, CalculatorSearchActivity::class.java)
                // For the brand picker, a missing shop becomes "0" and a missing brand "-1"; the
                // shop picker below uses the reverse defaults.
                intent.putExtra("shopId", shopBean?.id ?: "0")//店铺ID
                intent.putExtra("brandId", brandBean?.id ?: "-1")//品牌ID
                intent.putExtra("type", "1")//品牌：1，店铺：2
                intent.putExtra("cashback_mode", cashBackMode)//当前的返现类型
                // Request code 111 marks a brand pick and 222 a shop pick, so the two results can
                // be told apart.
                startActivityForResult(intent, 111)
            }
        })

        requireView().findViewById<SuperTextView>(R.id.tvCalculatorChooseShop).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, CalculatorSearchActivity::class.java)
                intent.putExtra("shopId", shopBean?.id ?: "-1")//店铺ID
                intent.putExtra("brandId", brandBean?.id ?: "0")//品牌ID
                intent.putExtra("type", "2")//品牌：1，店铺：2
                intent.putExtra("cashback_mode", cashBackMode)//当前的返现类型
                startActivityForResult(intent, 222)
            }
        })

        requireView().findViewById<TextView>(R.id.tvCalculatorGo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                executeCalculator()
            }
        })

        requireView().findViewById<EditText>(R.id.edtCalculatorPrice).setDecimalsNum(2)//商品原价
        requireView().findViewById<EditText>(R.id.edtCalculatorDiscountPrice).setDecimalsNum(2)//商品折扣金额
        requireView().findViewById<EditText>(R.id.edtCalculatorPrice).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // The USD label shows while the field has focus and stays while it has text; it
                // hides only when focus leaves an empty field.
                requireView().findViewById<TextView>(R.id.tvCalculatorUSD1).visibility = if (hasFocus){
                    View.VISIBLE
                }else{
                    if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edtCalculatorPrice).text.toString()))
                        View.GONE
                    else
                        View.VISIBLE
                }
            }
        })

        requireView().findViewById<EditText>(R.id.edtCalculatorDiscountPrice).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                requireView().findViewById<TextView>(R.id.tvCalculatorUSD2).visibility = if (hasFocus){
                    View.VISIBLE
                }else{
                    if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.edtCalculatorDiscountPrice).text.toString()))
                        View.GONE
                    else
                        View.VISIBLE
                }
            }
        })

    }

    /**
     * Delivered on the main thread, so disposeData can touch the adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Besides the class name, the tag must match the current mode, so a mode "1" result is
        // dropped while the mode is "0".
        if (eventEntity.className == CalculatorFragment::class.java.simpleName){
            if (eventEntity.tag == "postCalculatorForSgSuccessful" && cashBackMode == "0"){//扣后返现 成功
                disposeData(eventEntity.data as List<CalculatorResultBean>?)
            }else if (eventEntity.tag == "postCalculatorForMgSuccessful" && cashBackMode == "1"){//满购返现 成功
                disposeData(eventEntity.data as List<CalculatorResultBean>?)
            }
        }
    }

    /**
     * Old results are always cleared first. A null or empty list becomes a single
     * CalculatorResultBean(1) row, so the list is never left blank after a reply.
     */
    private fun disposeData(list: List<CalculatorResultBean>?){
        resultList.clear()
        if (list == null || list.isEmpty()){//空数据
            resultList.add(CalculatorResultBean(1))
        }else{//正常数据
            resultList.addAll(list)
        }
        adapter.notifyDataSetChanged()
    }

    private fun executeCalculator(){
        // With no connection the tap does nothing and shows no message.
        if(NetworkUtils.isConnected()){
            // Brand is checked before shop. Picking a brand also fills in a default shop, so the
            // shop toast shows only when no brand was set through setBrandBean.
            brandBean ?: let {
                ToastUtils.showShort("请选择品类")
                return
            }

            shopBean ?: let {
                ToastUtils.showShort("请选择店铺")
                return
            }

            val price = requireView().findViewById<EditText>(R.id.edtCalculatorPrice).text.toString()//第一个参数
            if (TextUtils.isEmpty(price)){
                ToastUtils.showShort(when(cashBackMode){
                    "0" ->"请输入折后金额"
                    "1" ->"请输入商品原价"
                    else -> ""
                })
                return
            }

            //第二个参数
            var discountPrice = ""
            // Only mode "1" reads the discount field; mode "0" posts an empty discount. An empty
            // discount passes the check. Example: price "100" and discount "120" gives 120.0 >
            // 100.0, which shows the toast.
            if (cashBackMode == "1"){
                discountPrice = requireView().findViewById<EditText>(R.id.edtCalculatorDiscountPrice).text.toString()
                try{
                    // A value that fails to parse as a number (for example a lone ".") lands in
                    // the catch below, which shows a toast and posts no request.
                    if (!TextUtils.isEmpty(discountPrice) && discountPrice.toDouble() > price.toDouble()){
                        ToastUtils.showShort("折扣金额不能大于商品原价")
                        return
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    ToastUtils.showShort("请输入正确的价格")
                    return
                }
            }
            // The "" fallbacks for the bean ids never apply here, because both beans were checked
            // for null above.
            presenter.postCalculator(cashBackMode ?: "", brandBean?.id ?: "", shopBean?.id ?: "" , price, discountPrice)
        }
    }

    /**
     * Returns this so the mode can be set in a chain right after construction. The mode is kept
     * in the arguments too, so a fragment the system restores gets it back in initData.
     */
    fun setCashBackMode(cashBackMode:String ?): CalculatorFragment {
        this.cashBackMode = cashBackMode
        arguments = Bundle().apply { putString("cashBackMode", cashBackMode) }
        return this
    }

    fun setShopBean(shopBean: CalculatorSearchShopBean){
        this.shopBean = shopBean
        // requireView throws if this is called before the fragment's view exists or after it is
        // destroyed.
        requireView().findViewById<SuperTextView>(R.id.tvCalculatorChooseShop).setText(shopBean.title)
    }

    fun setBrandBean(brandBean: CalculatorSearchBrandBean){
        this.brandBean = brandBean
        requireView().findViewById<SuperTextView>(R.id.tvCalculatorChooseBrand).setText(brandBean.title)

        // Example: the user picks a brand before any shop. The shop becomes id "0", titled as all
        // duty-free shops, and the shop button shows that title.
        if (this.shopBean == null){
            //如果店铺没有选择，则默认为全部免税店
            this.shopBean = CalculatorSearchShopBean("0", "全部免税店")
            requireView().findViewById<SuperTextView>(R.id.tvCalculatorChooseShop).setText(shopBean?.title)
        }
    }

    override fun postData() {

    }

}
