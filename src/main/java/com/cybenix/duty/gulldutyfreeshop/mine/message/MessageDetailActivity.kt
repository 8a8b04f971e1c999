/*
 * Shows one message's title, time and body parts, and can be opened from the message list or from
 * a push notification click. It runs its own setup from onCreate, calling initData, initView,
 * initEvent and postData in that order. The request goes through MessagePresenter, and the reply
 * returns as an EventBus event matched by class simple name and tag, while loading tags drive a
 * LoadingDialog. The isPush extra decides whether back also starts MainActivity.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import com.blankj.utilcode.util.BarUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.loading.dialog.LoadingDialog
import com.cybenix.duty.baseutils.widget.loading.factory.CustomDialogFactory
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.umeng.message.UmengNotifyClickActivity

import kotlinx.android.synthetic.main.activity_message_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageDetailActivity : UmengNotifyClickActivity() {
    var id: String? = ""
    var isPush = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        //在创建时改变statusbar颜色
        BarUtils.setStatusBarColor(this, resources.getColor(R.color.transparent))
        //设置statusbar字体颜色
        BarUtils.setStatusBarLightMode(window, true)
        // The layout must be set before initView reads the synthetic view references. initData
        // must run before postData, which reads the id it stores, and the bus registration must
        // precede the request so the reply is not missed.
        setContentView(getLayoutId())
        initData()
        initView()
        initEvent()
        postData()
    }

    /**
     * Only logs the body extra; the screen's content still comes from the id extra through
     * postData.
     */
    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        Log.i("ypf_offLinePush", "接收到intent信息: " + intent.getStringExtra("body") + " ")
    }

    lateinit var adapter: MessageDetailAdapter
    var dataList = arrayListOf<ContentBean>()
    private lateinit var messagePresenter: MessagePresenter
    fun initData() {
        EventBus.getDefault().register(this)
        messagePresenter = MessagePresenter(MessageDetailActivity::class)
        // A missing id extra leaves id null, and postData then sends no request.
        id = intent.getStringExtra("id")
        isPush = intent.getBooleanExtra("isPush",false)
    }

    /**
     * Header views kept so executeData can fill them; they stay null until initHeadView runs.
     */
    var timeView: TextView? = null
    var titleView: TextView? = null
    fun initView() {
        adapter = MessageDetailAdapter(this, dataList)
        rcvMessageDetailList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter.bindToRecyclerView(rcvMessageDetailList)
        initHeadView()
    }

    fun getLayoutId(): Int {
        return R.layout.activity_message_detail
    }

    private fun initHeadView() {
        val headView = LayoutInflater.from(this).inflate(R.layout.activity_message_detail_head_layout, null)
        titleView = headView.findViewById(R.id.tvMessageDetailTitle)
        timeView = headView.findViewById(R.id.tvMessageDetailTime)
        // As an adapter header, the title and time scroll together with the body rows.
        adapter.addHeaderView(headView)
    }

    fun initEvent() {
        tbMessageDetail.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                // isPush defaults to false, so opening from the list only closes this screen.
                if(isPush){
                    startActivity(Intent(this@MessageDetailActivity,MainActivity::class.java))
                    finish()
                }else{
                    finish()
                }
            }
        })

    }

    fun postData() {
        if (isConnected(this)) {
            // The non-null assertion is covered by this check, since TextUtils.isEmpty is true for
            // null.
            if (!TextUtils.isEmpty(id)) {
                messagePresenter.getMessageDetail(id!!)
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(eventEntity: TourEventEntity<*>) {
        if (eventEntity.className == this.javaClass.simpleName && eventEntity.tag == "getMessageDetailSuccessful") {
            if (eventEntity.data == null) return
            executeData(eventEntity.data as MessageBean)
        }else{
            // These tags are matched without the class-name check, so loading events from any
            // sender show or hide the dialog here; an error tag is accepted and ignored.
            when (eventEntity.tag) {
                "getMessageDetailError" -> {

                }
                "dismissLoading" -> {
                    hideLoading()
                }
                "showLoading" -> {
                    showLoading()
                }
            }
        }
    }

    /**
     * Title and time update for any non-null bean, but the body rows are replaced only when
     * content_array has items, so an empty array leaves earlier rows in place.
     */
    private fun executeData(data: MessageBean?) {
        if (data != null) {
            titleView?.text = data.title
            timeView?.text = data.created_time
            val contentArray = data.content_array
            if (contentArray != null && contentArray.isNotEmpty()) {
                dataList.clear()
                dataList.addAll(contentArray)
                adapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * Pairs with the registration in initData; without it the bus would keep a reference to the
     * finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds a new dialog on each call and forwards the optional cancel listener with the dialog
     * itself as its argument. The showLoading event calls it with all defaults: no message and
     * cancelable.
     */
    fun showLoading(message: String? = null, isCancelable: Boolean = true, onCancelListener: DialogInterface.OnCancelListener? = null){
        val dialog = LoadingDialog.make(this, CustomDialogFactory()).setMessage(message).setCancelable(isCancelable).create()
        onCancelListener?.let { listener->
            dialog.setOnCancelListener { listener.onCancel(dialog) }
        }
        dialog.show()
    }
    /**
     * Cancels through LoadingDialog's static cancel and holds no reference to the dialog that
     * showLoading created.
     */
    fun hideLoading(){
        LoadingDialog.cancel()
    }
}
