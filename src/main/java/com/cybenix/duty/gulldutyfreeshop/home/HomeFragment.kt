/*
 * Shows a home screen: a RecyclerView of duty-free shops with a header of shortcut buttons, a
 * title bar with a message button, and a consult icon that opens customer-service chat. initView
 * builds the adapter and header, then initEvent attaches click handlers, then initData starts a
 * presenter request when the network is up. The list contents arrive through the EventBus onEvent
 * subscription, which refills the shared list and posts a message to a main-looper Handler that
 * refreshes the adapter. Header shortcuts either open activities or broadcast a changeViewByHome
 * event carrying an index.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.xiaoneng.coreapi.ChatParamsBody

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.dutyfree.xiaoneng.CustomService
import com.dutyfree.xiaoneng.NativeLoad
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnRightClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment
import com.cybenix.duty.gulldutyfreeshop.extension.isLogin
import com.cybenix.duty.gulldutyfreeshop.mine.message.MessageActivity
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {

    private lateinit var homePresenter: HomePresenter
    /**
     * The list handed to the adapter at construction; onEvent refills this same instance instead
     * of assigning a new one.
     */
    private val dutyFreeListData = ArrayList<DutyFree>()
    /**
     * These header views are bound only in initView, so touching them before it runs throws an
     * uninitialized-property error.
     */
    lateinit var llHomeSubscribe: LinearLayout
    lateinit var llHomePost: LinearLayout
    lateinit var llHomeOrder: LinearLayout
    lateinit var imgHomeQuestion: ImageView
    lateinit var tvHomeListTitleHigh: TextView
    lateinit var tvHomeListTitleRule: TextView
    lateinit var llHomeModelCardRoot: LinearLayout
    lateinit var llHomeInvite: LinearLayout
    lateinit var imgHomeActivity: ImageView
    lateinit var llHomeCalculator: LinearLayout

    private lateinit var adapter: DutyFreeListAdapter

    /**
     * Bound to the main looper, so handleMessage and the adapter refresh it triggers run on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                // refresh request posted after the list data arrives
                1048576 -> {
                    notifyAdapter()
                }
            }
        }
    }

    /**
     * Redraws every row, header included, because the whole backing list may have been replaced.
     */
    private fun notifyAdapter() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Order matters: the adapter and header fields must exist before initEvent attaches listeners
     * to them, and initData comes last so no request starts before handlers are wired.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        homePresenter = HomePresenter(HomeFragment::class)
        adapter = DutyFreeListAdapter(R.layout.item_duty_free_adapter, dutyFreeListData)
        // view!! assumes the fragment's layout is already inflated when initView is called; a null
        // view throws here.
        view!!.findViewById<RecyclerView>(R.id.rcvHome).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        adapter.bindToRecyclerView(view!!.findViewById<RecyclerView>(R.id.rcvHome))

        // Inflated with no parent, so the header root's layout_* attributes are not applied by the
        // inflater.
        val headView = LayoutInflater.from(context).inflate(R.layout.home_list_title_layout, null)

        llHomeSubscribe = headView.findViewById(R.id.llHomeSubscribe)
        llHomePost = headView.findViewById(R.id.llHomePost)
        llHomeOrder = headView.findViewById(R.id.llHomeOrder)
        imgHomeQuestion = headView.findViewById(R.id.imgHomeQuestion)
        tvHomeListTitleHigh = headView.findViewById(R.id.tvHomeListTitleHigh)
        tvHomeListTitleRule = headView.findViewById(R.id.tvHomeListTitleRule)
        llHomeModelCardRoot = headView.findViewById(R.id.llHomeModelCardRoot)
        llHomeInvite = headView.findViewById(R.id.llHomeInvite)
        imgHomeActivity = headView.findViewById(R.id.imgHomeActivity)
        llHomeCalculator = headView.findViewById(R.id.llHomeCalculator)

        adapter.addHeaderView(headView)

        Glide.with(context).load(R.mipmap.activity_gif).asGif().into(imgHomeActivity)

        initEvent()
        initData()
    }

    /**
     * Without a connection only a toast is shown: no loading indicator, no request and no retry.
     */
    private fun initData() {
        if (NetworkUtils.isConnected()) {
            showLoading()
            homePresenter.postReRate()
        } else {
            ToastUtils.showShort(resources.getString(R.string.net_work_error))
        }
    }

    private fun initEvent() {
        view!!.findViewById<TitleBar>(R.id.tbHomeFragment).setOnRightClickListener(object : OnRightClickListener {
            override fun onClick() {
                startActivity(Intent(context, MessageActivity::class.java))
            }
        })
        // position indexes adapter.data, and the shop's dutyfree_id is sent under the key
        // dutyFreeShopDetailId for the next screen to read.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val dutyFree = adapter.data[position] as DutyFree
            if (dutyFree != null) {
                val intent = Intent(activity, DutyFreeShopSearchActivity::class.java)
                intent.putExtra("dutyFreeShopDetailId", dutyFree.dutyfree_id)
                startActivity(intent)
            }
        }
        // The three shortcuts post indices 0, 1 and 2 through changeView, and a subscriber of
        // changeViewByHome decides what each index means.
        llHomeSubscribe.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeView(0)
            }
        })
        llHomePost.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeView(1)
            }
        })
        llHomeOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                changeView(2)
            }
        })

        imgHomeQuestion.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, QuestionSetActivity::class.java))
            }
        })
        llHomeModelCardRoot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, QuestionSetActivity::class.java))
            }
        })
        imgHomeActivity.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(context, MessageActivity::class.java))
            }
        })
        llHomeInvite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the recommend screen only when isLogin returns true; a null context or a
                // false result makes the tap do nothing.
                if (context?.isLogin() == true) {
                    context?.startActivity(Intent(context, RecommendActivity::class.java))
                }
            }
        })
        llHomeCalculator.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(activity, CalculatorActivity::class.java))
            }
        })
        view!!.findViewById<ImageView>(R.id.imgHomeConsult).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val params = ChatParamsBody()
                // The chat session uses the setting id from NativeLoad together with the title and
                // the chat activity class passed below.
                val settingId = NativeLoad.getInstance().loadSettingId()
                // 传入上下文(context)-settingid-标题
                CustomService.getInstance().startChat(context, settingId, "在线客服", params, ServiceChatActivity::class.java)

            }
        })
    }

    var PUSH_CHANNEL_ID = "111111"
    var PUSH_CHANNEL_NAME = "pushNotify"
    fun sendSimpleNotification(context: Context, strContent: String?) {
    }

    fun changeView(status: Int) {
        // Tags the event with this class's simple name so a receiver can tell the home screen sent
        // it.
        EventBus.getDefault().post(TourEventEntity("changeViewByHome", status, HomeFragment::class.simpleName!!))
    }

    /**
     * Runs on the main thread, so the list is cleared and refilled on the same thread that draws
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Both checks are needed: the tag selects the list event, and the class name drops copies
        // meant for other screens.
        if (eventEntity.tag == "dutyFreeList" && eventEntity.className.equals(HomeFragment::class.java.simpleName)) {
            val list = eventEntity.data as List<DutyFree>
            // Clearing and then adding keeps the adapter's list reference; an empty incoming list
            // leaves the screen showing only the header.
            dutyFreeListData.clear()
            dutyFreeListData.addAll(list)
            // The refresh is queued to the handler rather than called here, so it runs on a later
            // pass of the main loop.
            handler.sendEmptyMessage(1048576)
        }
    }

    /**
     * Pairs with the register call in initView; without it the bus would keep delivering events to
     * this destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The layout must contain rcvHome, tbHomeFragment and imgHomeConsult, because initView and
     * initEvent look them up by id with view!!.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }
}
