/*
 * Shows the duty-free entries of a single brand. onCreate reads the brand id and title from the
 * intent, builds the list, and asks HomePresenter for data. The result arrives asynchronously as a
 * TourEventEntity on the main thread and replaces the list contents. EventBus registration in
 * initData is paired with unregistration in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import com.blankj.utilcode.util.TimeUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import kotlinx.android.synthetic.main.activity_brand_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat

class BrandDetailActivity : BaseActivity() {

    /**
     * The adapter keeps this same list instance, so updates mutate it in place instead of
     * reassigning it.
     */
    private var dataList: ArrayList<DutyFree> = ArrayList()
    private lateinit var homePresenter: HomePresenter
    private lateinit var adapter: BrandDetailListAdapter
    /**
     * -1 marks a missing "brand_id" extra; postData then sends no request.
     */
    private var brandId = -1
    private var brandTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_detail)
        // initData must run first: initView needs brandTitle, and postData needs homePresenter and
        // brandId.
        initData()
        initView()
        initEvent()
        postData()

    }

    private fun postData() {
        // Without a connection isConnected shows a toast and no request is made.
        if (isConnected()){
            if (brandId != -1){
                showLoading()
                homePresenter.postBrandDetail(brandId)
            }
        }
    }

    private fun initEvent() {
        tbBrandDetail.setOnBackClickListener(object : OnBackClickListener{
            override fun onClick() {
                finish()
            }
        })
    }

    private fun initView() {
        tbBrandDetail.setTitle(brandTitle)
        tvBrandDetailDate.text = TimeUtils.millis2String(System.currentTimeMillis(), SimpleDateFormat("yyyy-MM-dd"))
        rcvBrandDetail.layoutManager = LinearLayoutManager(this , LinearLayoutManager.VERTICAL , false)
        val dividerItemDecoration = DividerItemDecoration(this , DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider_recyclerview))
        rcvBrandDetail.addItemDecoration(dividerItemDecoration)
        adapter = BrandDetailListAdapter(R.layout.item_duty_free_search_adapter , dataList)
        adapter.bindToRecyclerView(rcvBrandDetail)
    }

    private fun initData() {
        EventBus.getDefault().register(this)
        homePresenter = HomePresenter(BrandDetailActivity::class)
        brandId = intent.getIntExtra("brand_id" , -1)
        brandTitle = intent.getStringExtra("brand_title")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>){
        super.onEvent(eventEntity)
        // Only success events whose className equals this activity's simple name are handled, so
        // responses posted for other screens are ignored.
        if (eventEntity.tag == "postBrandDetailSuccessful" && eventEntity.className == BrandDetailActivity::class.simpleName){
            val data = eventEntity.data as BrandDetailBean
            // Clearing before addAll replaces the rows, so a repeated response never duplicates
            // entries.
            dataList.clear()
            dataList.addAll(data.data as List<DutyFree>)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
