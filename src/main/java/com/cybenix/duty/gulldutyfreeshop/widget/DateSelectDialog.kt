/*
 * Shows a popup holding a range-selection calendar and passes the chosen start and end dates to a
 * listener when the finish button is pressed. The calendar spans from firstOrderTime, or from one
 * year ago, up to this moment tomorrow. Any startDate and endDate passed in are preselected. Range
 * picks overwrite those two fields, so the finish callback gets either the new range or the
 * original values.
 */
package com.cybenix.duty.gulldutyfreeshop.widget

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.cybenix.duty.gulldutyfreeshop.R
import com.squareup.timessquare.CalendarPickerView
import com.squareup.timessquare.DefaultDayViewAdapter
import razerdp.basepopup.BasePopupWindow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateSelectDialog(context: Context, var startDate: Date? = null, var endDate: Date? = null, var firstOrderTime:String = "") : BasePopupWindow(context) {

    lateinit var rootView: View
    lateinit var finishBt: Button
    lateinit var calendarShow: RelativeLayout
    lateinit var close: ImageView
    /**
     * Set by the caller after construction; if it is left null, finish only dismisses.
     */
    var onFinishClickListener: OnClickFinishListener? = null

    @JvmName("setOnFinishClickListenerFn")
    fun setOnFinishClickListener(listener: OnClickFinishListener?) {
        onFinishClickListener = listener
    }

    override fun onCreateContentView(): View {
        rootView = createPopupById(R.layout.date_select_layout)
        return rootView
    }

    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    /**
     * Returns now shifted by num years, so -1 gives this moment last year. The Date is read before
     * clear, so clearing does not change it.
     */
    private fun getTimeForYear(num:Int):Date{
        val calendar=Calendar.getInstance()
        calendar.add(Calendar.YEAR, num)
        val date=calendar.time
        calendar.clear()
        return date
    }

    init {
        bindEvent()
    }

    private fun bindEvent() {
        //开始时间 默认是一年前
        val startTime=if(TextUtils.isEmpty(firstOrderTime)){
            getTimeForYear(-1)
        }else{
            try{
                // Expects year-month-day text. parse reads only the leading part it can match, and
                // a failure drops into the catch.
                val sdf=SimpleDateFormat("yyyy-MM-dd")
                 sdf.parse(firstOrderTime)
            }catch (e:Exception){
                getTimeForYear(-1)
            }
        }
        //结束时间  默认第二天
        val calendar=Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH,1)
        val endTime = calendar.time

        finishBt = rootView.findViewById(R.id.btCalendarSelectFinish)
        calendarShow = rootView.findViewById(R.id.rlCalendarSelectShow)
        close = rootView.findViewById(R.id.imgCalendarSelectClose)
        val calendarPickerView = CalendarPickerView(context, null)
        calendarPickerView.setCustomDayView(DefaultDayViewAdapter())
        val listDate = mutableListOf<Date>()
        // Preselection needs both ends; if either is null the calendar starts with nothing
        // selected.
        if (startDate != null && endDate != null) {
            listDate.add(startDate!!)
            listDate.add(endDate!!)
        }
        calendarPickerView.setDecorators(listOf())
        calendarPickerView.init(startTime, endTime)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(listDate)
        calendarPickerView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener{
            override fun onDateUnselected(date: Date?) {}
            override fun onDateSelected(date: Date?) {
                val dates = calendarPickerView.selectedRange()
                // Only a complete two-date range is stored; any other callback leaves the previous
                // dates in place.
                if (dates != null && dates.size == 2) {
                    startDate = dates[0].time
                    endDate = dates[1].time
                }
            }

        })
        calendarPickerView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        calendarShow.addView(calendarPickerView)
        // The calendar is added to the layout after inflation, so the button is raised to stay
        // drawn above it.
        finishBt.bringToFront()
        finishBt.setOnClickListener() {
            // Passes whatever the fields hold now: a picked range, the constructor dates, or
            // nulls.
            onFinishClickListener?.finishClick(startDate, endDate)
            dismiss()
        }
        close.setOnClickListener() {
            dismiss()
        }
    }

    interface OnClickFinishListener {
        fun finishClick(startDate: Date?, endDate: Date?)
    }

}

/**
 * The ends of the picked range: its first and last day once both are picked, or the single day
 * picked so far.
 */
internal fun CalendarPickerView.selectedRange(): List<Calendar> =
        selectedDates.let { if (it.size > 1) listOf(it.first(), it.last()) else it }
                .map { date -> Calendar.getInstance().apply { time = date } }
