/*
 * Lets the user pick either a shop or a category, chosen by the "type" intent extra. The user
 * searches by keyword and returns the picked item to the caller. initData reads the extras and
 * creates the presenter, and initView builds only the adapter for that type. A search action in
 * the edit box calls postData, which asks the presenter for results. Results arrive as EventBus
 * events on the main thread, are copied into the list the adapter shows, and the adapter is
 * refreshed. Tapping an item puts it into the launching intent, sets a type-specific result code
 * and finishes.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity2
import kotlinx.android.synthetic.main.activity_calculator_choose.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CalculatorSearchActivity : BaseActivity2() {
    override fun getLayoutId(): Int = R.layout.activity_calculator_choose

    lateinit var homePresenter: HomePresenter
    var shopList = ArrayList<CalculatorSearchShopBean>()
    var brandList = ArrayList<CalculatorSearchBrandBean>()
    lateinit var shopAdapter:SearchShopAdapter
    lateinit var brandAdapter:SearchBrandAdapter
    /**
     * Passed unchanged to the presenter and to both adapters; MG_MODE and SG_MODE below are the
     * two values declared for it.
     */
    var cashback_mode = ""
    var type = ""
    /**
     * selectId is the id of the item being chosen and goes to the adapter. postId is the id of the
     * other, already chosen side and is sent with each search. It stays "0" if the type matches
     * neither constant.
     */
    var selectId = ""
    var postId = "0"
    var keyword = ""

    override fun initData() {
        EventBus.getDefault().register(this)
        // The same two extras fill opposite fields by type. For SHOP_TYPE the brand id is sent
        // with the search and the shop id marks the selection; BRAND_TYPE swaps them.
        type = intent.getStringExtra("type")
        if (type == SHOP_TYPE) {
            postId = intent.getStringExtra("brandId")
            selectId = intent.getStringExtra("shopId")
        } else if (type == BRAND_TYPE){
            postId = intent.getStringExtra("shopId")
            selectId = intent.getStringExtra("brandId")
        }
        cashback_mode = intent.getStringExtra("cashback_mode")
        // The presenter is tied to this class, and onEvent accepts only events whose className
        // equals this class's simple name.
        homePresenter = HomePresenter(CalculatorSearchActivity::class)
    }

    override fun initView() {
        rcvCalculatorChoose.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        rcvCalculatorChoose.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        if (type == BRAND_TYPE) {
            tbCalculatorChoose.setTitle("品类")
            brandAdapter = SearchBrandAdapter(this, R.layout.item_calculator_search_list, brandList, cashback_mode, selectId)
            brandAdapter.bindToRecyclerView(rcvCalculatorChoose)
            brandAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
                override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                    var brandBean = adapter!!.data[position] as CalculatorSearchBrandBean
                    // The activity's own launching intent is reused as the result, so the caller's
                    // original extras come back together with the picked bean.
                    intent.putExtra("brandBean", brandBean)
                    // Result code 123 marks a category pick and 321 a shop pick, so the caller can
                    // tell which bean extra to read.
                    setResult(123, intent)
                    finish()
                }
            })
        } else if (type == SHOP_TYPE) {
            tbCalculatorChoose.setTitle("免税店")
            shopAdapter = SearchShopAdapter(this, R.layout.item_calculator_search_list, shopList, cashback_mode, selectId)
            shopAdapter.bindToRecyclerView(rcvCalculatorChoose)
            shopAdapter.setOnItemClickListener(object :BaseQuickAdapter.OnItemClickListener{
                override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                    var shopBean = adapter!!.data[position] as CalculatorSearchShopBean
                    intent.putExtra("shopBean", shopBean)
                    setResult(321, intent)
                    finish()
                }
            })
        }
    }

    override fun initEvent() {
        tbCalculatorChoose.setOnBackClickListener(object :OnBackClickListener{
            override fun onClick() {
                finish()
            }
        })

        edtCalculatorChoose.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hardware Enter delivers a down and an up event, while the soft keyboard's
                    // search action sends only the actionId; the search runs once for either.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        keyword = edtCalculatorChoose.text.toString()
                        postData()
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default handling for
                // the action still runs.
                return false
            }
        })
    }

    /**
     * Sends the current keyword, which stays empty until a search action has stored the edit box
     * text.
     */
    override fun postData() {
        if (type == BRAND_TYPE) {
            homePresenter.postSearch4CalculatorBrand(keyword, postId, cashback_mode)
        } else if (type == SHOP_TYPE) {
            homePresenter.postSearch4CalculatorShop(keyword, postId, cashback_mode)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.className == CalculatorSearchActivity::class.java.simpleName) {
            if (eventEntity.tag == "postSearchCalculatorShopSuccessful") {
                // A missing or empty result list leaves shopList empty, and the adapter is still
                // refreshed so earlier results are cleared.
                var resultBeanList = eventEntity.data as List<CalculatorSearchShopBean>?
                shopList.clear()
                if (resultBeanList != null && !resultBeanList.isEmpty()) {
                    // A synthetic first entry with id "0" is added only when the search returns
                    // results. Category results get no such entry.
                    shopList.add(CalculatorSearchShopBean("0", "全部免税店"))
                    shopList.addAll(resultBeanList)
                }
                shopAdapter.notifyDataSetChanged()
            } else if (eventEntity.tag == "postSearchCalculatorBrandSuccessful") {
                var resultBeanList = eventEntity.data as List<CalculatorSearchBrandBean>?
                brandList.clear()
                if (resultBeanList != null && !resultBeanList.isEmpty()) {
                    brandList.addAll(resultBeanList)
                }
                brandAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here pairs with the register call in initData, so events stop reaching
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * The two mode values and the two type values are compared with the cashback_mode and
         * "type" intent extras.
         */
        const val MG_MODE = "1"
        const val SG_MODE = "0"
        const val BRAND_TYPE = "1"
        const val SHOP_TYPE = "2"
    }
}
