/*
 * Shows one duty-free shop's rebate list, split into two sections, and lets the user search within
 * that shop. The shop id comes from the launching intent. The presenter is asked for the list and
 * for search results, and the replies come back as bus events. onEvent turns each matching event
 * into a message for the main-thread handler, which rebuilds either the full-list adapter or the
 * search adapter. Typing is debounced through the same handler, and a scroll listener keeps the
 * two section tabs in step with the list position.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.TextView

import cn.xiaoneng.coreapi.ChatParamsBody

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.dutyfree.xiaoneng.CustomService
import com.dutyfree.xiaoneng.NativeLoad
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.LinearLayoutManagerWithScrollTop
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.activity_duty_free_shop_search.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DutyFreeShopSearchActivity : BaseActivity() {

    /**
     * Created in initData before postData or the search debounce can call it; every load and
     * search goes through it, keyed by shopId.
     */
    lateinit var homePresenter: HomePresenter
    /**
     * -1 means the intent carried no shop id; postData, the text watcher and searchByText all do
     * nothing while it stays -1.
     */
    private var shopId = -1
    /**
     * Runs on the main looper and dispatches on the message code: a full-list reply, a search
     * reply, or a delayed search request carrying the typed text.
     */
    private var handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                //免税店数据
                1048576 -> {
                    // The payload must be a SearchBean, since onEvent casts the event data before
                    // posting it.
                    notifyAdapter(msg.obj as SearchBean)
                }
                //搜索免税店结果
                1048577 -> {
                    notifySearchAdapter(msg.obj as SearchBean)
                }
                //输入后延迟搜索
                69905 -> {
                    // Runs about 500 ms after the last keystroke, with the text as it was then.
                    searchByText(msg.obj as String)
                }
            }
        }
    }

    /**
     * Drops empty text and the -1 shop id, so the presenter only ever gets a real shop and a
     * non-empty query.
     */
    private fun searchByText(inputText: String) {
        if (!TextUtils.isEmpty(inputText)) {
            if (shopId != -1) {
                homePresenter.searchByText(shopId, inputText)
            }
        }
    }

    /**
     * Two adapters of the same class: one over the full list, one over search results, each shown
     * in its own RecyclerView.
     */
    private lateinit var adapter: DutyFreeSearchAdapter
    private lateinit var searchAdapter: DutyFreeSearchAdapter
    /**
     * The adapters are built over these list instances, so the lists are cleared and refilled in
     * place and never reassigned.
     */
    private var dutyFreeDetailListData = ArrayList<SearchBean.DataBean.ShopBean>()
    private var searchResultData = ArrayList<SearchBean.DataBean.ShopBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duty_free_shop_search)

        // The order matters: the presenter and bus come first, then the adapters, because the
        // listeners and replies use both; the load request goes last.
        initData()
        initView()
        initEvent()
        postData()
    }

    private fun postData() {
        //获取商店id
        shopId = intent.getIntExtra("dutyFreeShopDetailId", -1)
        // With no shop id nothing is requested and the list stays empty; when offline only a toast
        // is shown.
        if (shopId != -1) {
            if (NetworkUtils.isConnected()) {
                showLoading()
                homePresenter.postReRateDetailNew(shopId)
            } else {
                ToastUtils.showShort(resources.getString(R.string.net_work_error))
            }
        }
    }

    private fun initEvent() {
        tbDutyFreeShopSearch.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        // Scrolls to position 0, which holds the first section's header whenever that section has
        // items.
        tvDutyFreeSearchSG.setOnClickListener {
            if (adapter.dataCount != 0) {
                (rcvDutyFreeShopSearch.layoutManager as LinearLayoutManagerWithScrollTop).smoothScrollToPosition(rcvDutyFreeShopSearch, null, 0)
            }
        }
        // The second section's header sits after the first header and its items. For example, with
        // dataCount 3 the positions are header 0, items 1 to 3, header 4; with dataCount 0 the
        // header is at 0.
        tvDutyFreeSearchMG.setOnClickListener {
            if (adapter.dataCountMg != 0) {
                (rcvDutyFreeShopSearch.layoutManager as LinearLayoutManagerWithScrollTop)
                        .smoothScrollToPosition(
                                rcvDutyFreeShopSearch,
                                null,
                                if (adapter.dataCount > 0) adapter.dataCount + 1 else 0
                        )
            }
        }
        // Each non-empty keystroke clears old results at once, swaps to the result panel and
        // replaces any pending search message. For example, typing "abc" quickly sends only one
        // search, for "abc". Empty text drops a pending search and brings back the full list.
        cdtDutyFreeSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val inputText = s.toString()
                if (!TextUtils.isEmpty(inputText) && shopId != -1) {
                    searchResultData.clear()
                    searchAdapter.notifyDataSetChanged()
                    llDutyFreeSearchResult.visibility = View.VISIBLE
                    llDutyFreeSearchList.visibility = View.GONE
                    handler.removeMessages(69905)
                    handler.sendMessageDelayed(handler.obtainMessage(69905, inputText), 500)
                } else {
                    handler.removeMessages(69905)
                    llDutyFreeSearchResult.visibility = View.GONE
                    llDutyFreeSearchList.visibility = View.VISIBLE
                }


            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Uses the same header-position rule as the second tab: once the first visible row reaches
        // the second header, that tab is highlighted and the title changes.
        rcvDutyFreeShopSearch.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val firstVisibleItemPosition = (rcvDutyFreeShopSearch.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                Log.d("tag_dev_1234", "$firstVisibleItemPosition    adapter.dataCount:" + adapter.dataCount)
                if (firstVisibleItemPosition >= if (adapter.dataCount > 0) adapter.dataCount + 1 else 0) {
                    setChecked(tvDutyFreeSearchMG)
                    tvDutyFreeSearchTitle.text = "现金返点"
                } else {
                    setChecked(tvDutyFreeSearchSG)
                    tvDutyFreeSearchTitle.text = "普通返点"
                }
            }

        })

        // Starts a chat through the customer-service library, using the setting id from NativeLoad
        // and ServiceChatActivity as the chat screen.
        tvDutyFreeSearchConsult.setOnClickListener {
            //在线咨询
            val body = ChatParamsBody()
            val settingId = NativeLoad.getInstance().loadSettingId()
            CustomService.getInstance().startChat(this, settingId, "在线客服", body, ServiceChatActivity::class.java)
        }
        // Posts a view-change event for HomeFragment, then closes every activity above
        // MainActivity, leaving MainActivity itself open.
        tvDutyFreeSearchOrder.setOnClickListener {
            //我的订单
            EventBus.getDefault().post(TourEventEntity(
                    "changeViewByHome", 0,
                    HomeFragment::class.simpleName!!))
            ActivityUtils.finishToActivity(MainActivity::class.java, false)
        }
    }

    /**
     * Both RecyclerViews share one divider decoration and use the scroll-to-top layout manager
     * that the tab clicks cast to.
     */
    private fun initView() {
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider_recyclerview))
        adapter = DutyFreeSearchAdapter(this, dutyFreeDetailListData)
        rcvDutyFreeShopSearch.layoutManager = LinearLayoutManagerWithScrollTop(this, LinearLayoutManager.VERTICAL, false)
        rcvDutyFreeShopSearch.addItemDecoration(dividerItemDecoration)
        adapter.bindToRecyclerView(rcvDutyFreeShopSearch)

        searchAdapter = DutyFreeSearchAdapter(this, searchResultData)
        rcvDutyFreeShopSearchResult.layoutManager = LinearLayoutManagerWithScrollTop(this, LinearLayoutManager.VERTICAL, false)
        rcvDutyFreeShopSearchResult.addItemDecoration(dividerItemDecoration)
        searchAdapter.bindToRecyclerView(rcvDutyFreeShopSearchResult)

        // Shows today's date as yyyy-MM-dd; it is set once and does not refresh.
        tvDutyFreeSearchDate.text = TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat("yyyy-MM-dd"))
        setChecked(tvDutyFreeSearchSG)
    }

    /**
     * Registers with the bus here and unregisters in onDestroy, so replies can reach onEvent for
     * the whole life of the activity.
     */
    private fun initData() {
        EventBus.getDefault().register(this)

        homePresenter = HomePresenter(DutyFreeShopSearchActivity::class)
    }

    /**
     * Rebuilds the full list as: an optional first header (view type 1) plus sg items, then an
     * optional second header (view type 2) plus mg items. A section with no items gets no header,
     * but its count is still set to 0.
     */
    private fun notifyAdapter(searchBean: SearchBean?, isSearch: Boolean = false) {
        if (searchBean != null) {
            tbDutyFreeShopSearch.setTitle(searchBean.dutyfree_title)
            val data = searchBean.data
            if (data != null) {
                try {
                    val sg = data.sg
                    val mg = data.mg
                    dutyFreeDetailListData.clear()
                    // The counts are stored on the adapter before the list is filled, because the
                    // tab clicks and the scroll listener work out header positions from them.
                    adapter.dataCount = sg?.size ?: 0
                    if (sg != null && sg.size > 0) {
                        val bean = SearchBean.DataBean.ShopBean()
                        bean.viewType = 1
                        dutyFreeDetailListData.add(bean)
                        dutyFreeDetailListData.addAll(sg)
                    }
                    adapter.dataCountMg = mg?.size ?: 0
                    if (mg != null && mg.size > 0) {
                        val bean = SearchBean.DataBean.ShopBean()
                        bean.viewType = 2
                        dutyFreeDetailListData.add(bean)
                        dutyFreeDetailListData.addAll(mg)
                    }
                    // If building the list throws, the exception is only logged and this refresh
                    // is skipped.
                    adapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Log.d("tag_dev_search", "数据异常")
                }
            }
        }
    }

    /**
     * Does the same as notifyAdapter but fills the search result list, with header view types 3
     * and 4.
     */
    private fun notifySearchAdapter(searchBean: SearchBean?) {
        if (searchBean != null) {
            tbDutyFreeShopSearch.setTitle(searchBean.dutyfree_title)
            val data = searchBean.data
            if (data != null) {
                try {
                    val sg = data.sg
                    val mg = data.mg
                    searchResultData.clear()
                    searchAdapter.dataCount = sg?.size ?: 0
                    if (sg != null && sg.size > 0) {
                        val bean = SearchBean.DataBean.ShopBean()
                        bean.viewType = 3
                        searchResultData.add(bean)
                        searchResultData.addAll(sg)
                    }
                    searchAdapter.dataCountMg = mg?.size ?: 0
                    if (mg != null && mg.size > 0) {
                        val bean = SearchBean.DataBean.ShopBean()
                        bean.viewType = 4
                        searchResultData.add(bean)
                        searchResultData.addAll(mg)
                    }
                    searchAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    Log.d("tag_dev_search", "数据异常")
                }
            }
        }
    }

    /**
     * Every child of llDutyFreeSearch must be a TextView, because of the cast. The matching tab
     * gets bold text and a green underline; the others get normal text and a white background.
     */
    fun setChecked(textView: TextView) {
        for (i in 0 until llDutyFreeSearch.childCount) {
            val child = llDutyFreeSearch.getChildAt(i) as TextView
            if (child.id == textView.id) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                textView.background = resources.getDrawable(R.drawable.bottom_line_green)
            } else {
                child.setBackgroundColor(Color.WHITE)
                child.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
            }
        }
    }


    /**
     * Handles only the two reply tags, and only when the event names this activity's class, so
     * replies meant for other screens on the shared bus are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.tag == "dutyFreeShopDetail") {
            if (eventEntity.className == DutyFreeShopSearchActivity::class.simpleName) {
                val data = eventEntity.data as SearchBean
                handler.obtainMessage(1048576, data).sendToTarget()
            }
        } else if (eventEntity.tag == "searchSuccessful") {
            if (eventEntity.className == DutyFreeShopSearchActivity::class.simpleName) {
                val data = eventEntity.data as SearchBean
                handler.obtainMessage(1048577, data).sendToTarget()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
    }

}
