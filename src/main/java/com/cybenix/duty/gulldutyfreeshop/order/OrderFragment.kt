/*
 * Booking form where the user picks an area code and a stay date range, enters a phone number and
 * WeChat id, and submits them through OrderPresenter. The range starts as now to one day later and
 * changes through SlideFromBottomPopup, with every change going through updateDateView, which
 * stores the dates and refreshes the labels and day count. The area-code picker is filled at once
 * when AppManager already holds nation flags; otherwise a LauncherPresenter fetch is started and
 * the "postNationFlags" event fills it later. Replies arrive as EventBus events filtered by this
 * class's simple name, with registration in initView and unregistration in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.order

import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.ClearableEditText
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.launcher.LauncherPresenter
import com.cybenix.duty.gulldutyfreeshop.launcher.NationFlags
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.widget.SlideFromBottomPopup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderFragment : BaseFragment() {

    lateinit var orderPresenter: OrderPresenter
    lateinit var adapter: DutyFreeShopAdapter
    /**
     * The adapter is built over this same list, so notifyAdapter changes it in place instead of
     * replacing it.
     */
    var dataList = arrayListOf<DutyFreeShopBean>()
    var startDate: Date? = null
    var endDate: Date? = null
    private lateinit var pvOptions: OptionsPickerView<String>
    /**
     * The default accepts a 1 followed by exactly ten digits: "13800000000" passes and
     * "1380000000" fails. Choosing an area code replaces it with that area's mobile_regexp.
     */
    var phoneNumRegex = "^1\\d{10}$"
    override fun getLayoutId(): Int = R.layout.fragment_order

    override fun initView() {
        EventBus.getDefault().register(this)
        orderPresenter = OrderPresenter(OrderFragment::class)
        // The start is the current moment and the end is the same time one day later, so the first
        // label shows a span of 2 days.
        val calendar = Calendar.getInstance()
        startDate = calendar.time
        calendar.add(Calendar.DATE, 1)
        endDate = calendar.time
        calendar.clear()
        updateDateView(startDate, endDate)
        adapter = DutyFreeShopAdapter(context, R.layout.item_duty_free_shop_adapter, dataList)
        //区号
        pvOptions = OptionsPickerBuilder(
            context,
            OnOptionsSelectListener { options1, options2, options3, v ->
                //返回的分别是三个级别的选中位置
                val nationFlags = AppManager.nationFlagsList[options1]
                (view!!.findViewById<TextView>(R.id.tvOrderArea)).text =
                    "+" + nationFlags.number
                // From here on, postOrder checks the phone number against the chosen area's
                // pattern.
                phoneNumRegex = nationFlags.mobile_regexp
            }).setTitleText("请选择")
            .setContentTextSize(20)
            .setDividerColor(Color.LTGRAY)
            .setSelectOptions(0)
            .setBgColor(resources.getColor(R.color.themeDivider))
            .setTitleBgColor(resources.getColor(R.color.themeDivider))
            .setTitleColor(Color.BLACK)
            .setCancelColor(Color.BLACK)
            .setSubmitColor(Color.BLACK)
            .setTextColorCenter(Color.BLACK)
            .isRestoreItem(true)
            .isCenterLabel(false)
            .setBackgroundId(0)
            .setOptionsSelectChangeListener { options1, options2, options3 ->
            }
            .build()
        // The picker has no items until the flag list exists, so an empty list starts a fetch
        // whose reply is handled in onEvent.
        if (AppManager.nationFlagsList.isNotEmpty())
            pvOptions.setPicker(AppManager.getStringByNationFlags(AppManager.nationFlagsList))
        else {
            LauncherPresenter(OrderFragment::class).getNationFlags()
        }
        initData()
        initEvent()
    }

    /**
     * An empty result is ignored, which leaves the previous list on screen.
     */
    private fun notifyAdapter(data: List<DutyFreeShopBean>) {
        if (data.isNotEmpty()) {
            dataList.clear()
            dataList.addAll(data)
            adapter.notifyDataSetChanged()
        }
    }

    private fun initData() {
    }

    private fun initEvent() {
        (view!!.findViewById<TextView>(R.id.tvOrderArea)).setOnClickListener {
            // Opening is blocked while no flags are loaded, because the picker would have nothing
            // to show.
            if (AppManager.nationFlagsList.isNotEmpty())
                pvOptions.show()
            else ToastUtils.showShort("未获取国家区号，请稍后重试")
        }
        (view!!.findViewById<TextView>(R.id.tvOrderInTime)).setOnClickListener {
            showPopupWindow()
        }
        (view!!.findViewById<TextView>(R.id.tvOrderOutTime)).setOnClickListener {
            showPopupWindow()
        }
        (view!!.findViewById<TextView>(R.id.tvOrderFinish)).setOnClickListener {
            postOrder()
        }
    }

    private fun showPopupWindow() {
        // Both date labels open this popup with the current range preselected, and Finish sends
        // the chosen pair back through updateDateView.
        SlideFromBottomPopup(this.context!!, startDate, endDate).apply {
            onFinishClickListener = object : SlideFromBottomPopup.OnClickFinishListener {
                override fun finishClick(startTime: Date?, endTime: Date?) {
                    updateDateView(startTime, endTime)
                }
            }
        }.showPopupWindow()
    }

    private fun updateDateView(startTime: Date?, endTime: Date?) {
        // If either date is null, nothing changes, including the stored startDate and endDate.
        if (startTime != null && endTime != null) {
            var format = SimpleDateFormat("MM月dd日")
            var date: String = format.format(startTime)
            val startDateWeek = TimeUtils.getChineseWeek(startTime)
            (view!!.findViewById<TextView>(R.id.tvOrderInTime)).text =
                date + "  " + startDateWeek
            startDate = startTime
            format = SimpleDateFormat("MM月dd日")
            date = format.format(endTime)
            val endDateWeek = TimeUtils.getChineseWeek(endTime)
            (view!!.findViewById<TextView>(R.id.tvOrderOutTime)).text =
                date + "  " + endDateWeek
            endDate = endTime
            // getTimeSpan gives endDate minus startDate in whole days, and adding 1 counts both
            // the in day and the out day: dates 24 hours apart give 1 + 1 = 2.
            val days = TimeUtils.getTimeSpan(endDate, startDate, TimeConstants.DAY) + 1
            (view!!.findViewById<TextView>(R.id.tvOrderAllDays)).text = "共${days}天"
        }
    }

    private fun postOrder() {
        if (context != null && isConnected(context!!)) {
            // Removes the "+" that the picker callback adds, leaving only the digits of the code.
            val phoneArea =
                (view!!.findViewById<TextView>(R.id.tvOrderArea)).text.toString().replace(
                    "+",
                    ""
                )
            val inTime = startDate
            val outTime = endDate
            val phoneNum =
                (view!!.findViewById<ClearableEditText>(R.id.edtOrderPhoneNum)).text.toString()
            val wechatNum =
                (view!!.findViewById<ClearableEditText>(R.id.edtOrderWeChat)).text.toString()
            // The checks run in order (phone empty, phone pattern, WeChat empty), and the first
            // failure shows a toast and stops the submission.
            if (TextUtils.isEmpty(phoneNum)) {
                ToastUtils.showShort("请输入手机号")
                return
            } else if (!RegexUtils.isMatch(phoneNumRegex, phoneNum)) {
                ToastUtils.showShort("请输入正确的手机号格式")
                return
            }
            if (TextUtils.isEmpty(wechatNum)) {
                ToastUtils.showShort("请输入微信号")
                return
            }
            // Both dates are sent as yyyy-MM-dd. They are non-null here because initView sets them
            // and updateDateView only ever stores non-null values.
            val format = SimpleDateFormat("yyyy-MM-dd")
            val inDate: String = format.format(inTime!!)
            val outDate: String = format.format(outTime!!)
            orderPresenter.order(inDate, outDate, phoneArea, phoneNum, wechatNum, null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Every branch also checks className, so events with the same tag meant for other screens
        // are ignored.
        when (eventEntity.tag) {
            "dutyFreeShopList" -> {
                if (eventEntity.className == OrderFragment::class.simpleName)
                    notifyAdapter(eventEntity.data as List<DutyFreeShopBean>)
            }
            "postNationFlags" -> {
                if (eventEntity.className == OrderFragment::class.simpleName) {
                    // Fills the picker once the flags requested in initView arrive.
                    pvOptions.setPicker(AppManager.getStringByNationFlags(eventEntity.data as List<NationFlags>))
                }
            }
            "subscribeSuccessful" -> {
                if (eventEntity.className == OrderFragment::class.simpleName) {
                    startActivity(Intent(activity, SubscribeResultActivity::class.java))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so the bus stops delivering to this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this)
    }

}
