/*
 * Shows a bottom popup where the user picks a check-in and leave date range on a
 * CalendarPickerView and gets it back through OnClickFinishListener. bindEvent builds the picker
 * in code, seeds it with the constructor dates or today and tomorrow, and adds it to calendarShow.
 * Each pick rewrites startDate, endDate and the three labels together, so the fields match what
 * the labels show. The finish button passes those fields to the listener and dismisses. bindEvent
 * reads rootView from the init block, so onCreateContentView must have run before it.
 */
package com.cybenix.duty.gulldutyfreeshop.widget

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils
import com.cybenix.duty.gulldutyfreeshop.R
import com.squareup.timessquare.CalendarCellDecorator
import com.squareup.timessquare.CalendarPickerView
import com.squareup.timessquare.DefaultDayViewAdapter

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import razerdp.basepopup.BasePopupWindow

/**
 * startDate and endDate hold the initial selection and are overwritten by later picks. If either
 * one is null, both are replaced with today and tomorrow.
 */
class SlideFromBottomPopup(context: Context,var startDate:Date? = null,var endDate:Date? = null) : BasePopupWindow(context) {


lateinit var rootView: View
lateinit var inTime: TextView
lateinit var leaveTime: TextView
lateinit var countTv: TextView
lateinit var finishBt: Button
lateinit var calendarShow: RelativeLayout
var onFinishClickListener: OnClickFinishListener? = null

    /**
     * The property already generates a JVM setter named setOnFinishClickListener, so this explicit
     * setter needs another JVM name to avoid a signature clash.
     */
    @JvmName("setOnFinishClickListenerFn")
    fun setOnFinishClickListener(listener: OnClickFinishListener?) {
        onFinishClickListener = listener
    }

    init {
        bindEvent()
    }

    override fun onCreateShowAnimation(): Animation {
        return getTranslateVerticalAnimation(1f, 0f, 500)
    }

    override fun onCreateDismissAnimation(): Animation {
        return getTranslateVerticalAnimation(0f, 1f, 500)
    }

    override fun onCreateContentView(): View {
        rootView = createPopupById(R.layout.calendar_select_subscribe)
        return rootView
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    private fun bindEvent() {
        // nextYear is the latest selectable day; the picker allows today up to one year ahead.
        val nextYear = Calendar.getInstance()
        val lastYear = Calendar.getInstance()
        nextYear.add(Calendar.YEAR, 1)
        lastYear.add(Calendar.YEAR, -1)
        inTime=rootView.findViewById(R.id.tvCalendarSelectInTime)
        leaveTime=rootView.findViewById(R.id.tvCalendarSelectLeaveTime)
        countTv=rootView.findViewById(R.id.tvCalendarSelectCount)
        finishBt=rootView.findViewById(R.id.btCalendarSelectFinish)
        calendarShow=rootView.findViewById(R.id.rlCalendarSelectShow)
        var calendarPickerView= CalendarPickerView(context, null)
        calendarPickerView.setCustomDayView(DefaultDayViewAdapter())
        // Both dates are reset together, so a caller that passes only one of them loses it. The
        // defaults are exactly one day apart.
        if (startDate == null || endDate == null){
            var calendar= Calendar.getInstance()
            startDate = calendar.time
            calendar.add(Calendar.DAY_OF_MONTH,1)
            endDate = calendar.time
            // The Dates were already taken from calendar, so clearing it leaves startDate and
            // endDate unchanged.
            calendar.clear()
        }
        var defaultSelectedDates=ArrayList<Date>()
        defaultSelectedDates.add(startDate!!)
        var inTimeWeek=TimeUtils.getChineseWeek(startDate)
        // Labels show the month and day pattern followed by the Chinese weekday from TimeUtils.
        var inTimeDate=SimpleDateFormat("MM月dd日").format(startDate)
        inTime.text="$inTimeDate  $inTimeWeek"
        defaultSelectedDates.add(endDate!!)
        var leaveTimeWeek=TimeUtils.getChineseWeek(endDate)
        var leaveTimeDate=SimpleDateFormat("MM月dd日").format(endDate)
        leaveTime.text="$leaveTimeDate  $leaveTimeWeek"
        // The span counts whole days between the dates, and one is added so that both ends are
        // included. With the default today and tomorrow the span is 1 and the label reads 共2天; the
        // 3rd to the 5th gives 2, shown as 3.
        var timeSpan=TimeUtils.getTimeSpan(endDate,startDate,TimeConstants.DAY)
        countTv.text="共${timeSpan+1}天"
        val today = Date()
        calendarPickerView.setDecorators(emptyList<CalendarCellDecorator>())
        // The allowed range runs from today to one year ahead. RANGE mode lets a tap select either
        // a single day or a span, and the seeded start and end dates are pre-selected.
        calendarPickerView.init(today,nextYear.time)
            .inMode(CalendarPickerView.SelectionMode.RANGE)
            .withSelectedDates(defaultSelectedDates)
        calendarPickerView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateUnselected(date: Date?) {}
            override fun onDateSelected(date: Date?) {
            val dates = calendarPickerView.selectedRange()
            // Two entries are read as check-in and leave. A single day is the check-in alone, so
            // the leave date is cleared until a second day is picked.
            if(dates?.size==2){
                var inTimeDate= dates[0].time
                var inTimeFormat=SimpleDateFormat("MM月dd日").format(inTimeDate)
                var inTimeWeek=TimeUtils.getChineseWeek(inTimeDate)
                inTime.text="$inTimeFormat  $inTimeWeek"
                startDate=inTimeDate

                var leaveTimeDate=dates[1].time
                var leaveTimeFormat=SimpleDateFormat("MM月dd日").format(leaveTimeDate)
                var leaveTimeWeek=TimeUtils.getChineseWeek(leaveTimeDate)
                leaveTime.text="$leaveTimeFormat  $leaveTimeWeek"
                endDate=leaveTimeDate
                // Uses the same count as the initial label: the whole-day span plus one.
                var timeSpan=TimeUtils.getTimeSpan(leaveTimeDate,inTimeDate,TimeConstants.DAY)
                countTv.text="共${timeSpan+1}天"
            }else if (dates?.size==1){
                var inTimeDate= dates[0].time
                var inTimeWeek=TimeUtils.getChineseWeek(inTimeDate)
                var inTimeFormat=SimpleDateFormat("MM月dd日").format(inTimeDate)
                inTime.text="$inTimeFormat  $inTimeWeek"
                startDate=inTimeDate
                leaveTime.text="请选择"
                endDate=null
                countTv.text="共0天"
            }
        }
        })

        // MATCH_PARENT both ways, so the picker fills calendarShow.
        calendarPickerView.layoutParams=RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
        // Adding the picker puts it last in calendarShow's draw order, above earlier children.
        calendarShow.addView(calendarPickerView)
        // bringToFront raises finishBt to the top of its own parent, so a picker added to that
        // same parent cannot cover the button.
        finishBt.bringToFront()
            finishBt.setOnClickListener {
                // Hands back the fields as they stand; endDate is null while only one day is
                // picked.
                onFinishClickListener?.finishClick(startDate,endDate)
                dismiss()
            }
    }

    interface OnClickFinishListener{
         fun finishClick(startDate: Date?, endDate: Date?)
    }
}
