/*
 * Robolectric tests of MainActivity's order tab (pager index 1), which books a visit, and its
 * service tab (index 2). They cover the area-code picker, the arrival and leave range chosen in a
 * SlideFromBottomPopup calendar, the order of field checks, the submission that starts
 * SubscribeResultActivity, and the QR and chat entries. `tab` switches tabs and returns the
 * fragment's view. `openCalendar`, `pickerOf`, `tapDay` and `finish` run the calendar popup in
 * that order. Day counts include both ends of the range.
 */
package com.cybenix.duty.gulldutyfreeshop.order

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.RadioButton
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity
import com.cybenix.duty.gulldutyfreeshop.widget.SlideFromBottomPopup
import com.squareup.timessquare.CalendarCellView
import com.squareup.timessquare.CalendarPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** Booking a visit from the order tab, and the service tab, with the booking rules. */
class BookingJobsTest : JobTest() {
    /** MainActivity on the given tab; returns the tab fragment's view. */
    private fun tab(main: MainActivity, radio: Int, index: Int): View {
        // The looper is idled so the tab switch completes before the fragment view is read.
        // `index` must be the pager position that `radio` selects, and `view!!` fails if that
        // fragment has no view.
        main.findViewById<RadioButton>(radio).performClick()
        ShadowLooper.idleMainLooper()
        return main.pagerAdapter.getItem(index).view!!
    }

    /**
     * Today shifted by `offset` days, keeping the current time of day.
     */
    private fun day(offset: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, offset) }.time

    /** Taps the calendar's cell for [date], as a finger on the popup's month view does. */
    private fun tapDay(picker: CalendarPickerView, date: Date) {
        // Only the adapter's first two months are searched, so `date` must fall within them or the
        // AssertionError below is thrown.
        val key = SimpleDateFormat("yyyyMMdd").format(date)
        for (month in 0..1) {
            val cells = ArrayList<View>()
            fun walk(v: View) {
                if (v is CalendarCellView) cells += v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            walk(picker.adapter.getView(month, null, picker))
            val cell = cells.firstOrNull { c ->
                val d = c.tag.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(c.tag) as Date
                // The cell tags expose their date and current-month flag only through reflection.
                // The flag skips padding cells that repeat a neighbouring month's day.
                val current = c.tag.javaClass.getMethod("isCurrentMonth").apply { isAccessible = true }.invoke(c.tag) as Boolean
                current && SimpleDateFormat("yyyyMMdd").format(d) == key
            }
            if (cell != null) { cell.performClick(); return }
        }
        throw AssertionError("no calendar cell for $key")
    }

    private fun openCalendar(order: View): SlideFromBottomPopup {
        order.findViewById<View>(R.id.tvOrderInTime).performClick()
        ShadowLooper.idleMainLooper()
        // The calendar opens as the application's latest popup window; the cast fails if some
        // other popup opened last.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow as SlideFromBottomPopup
        assertTrue(popup.isShowing)
        return popup
    }

    private fun pickerOf(popup: SlideFromBottomPopup) =
        (0 until popup.calendarShow.childCount).map { popup.calendarShow.getChildAt(it) }.filterIsInstance<CalendarPickerView>().single()

    private fun finish(popup: SlideFromBottomPopup) {
        popup.finishBt.performClick()
        // The popup gets 600 ms of idle after Finish before the check that it has closed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertFalse(popup.isShowing)
    }

    @Test
    fun bookingWithCalendarDatesReachesTheResultScreenWithTheServiceQr() {
        val main = launch(MainActivity::class.java)
        val order = tab(main, R.id.rbMainOrder, 1)
        // Area code: the flags come from the backend, the picker sets "+82" and Korea's number pattern.
        Backend.waitFor("nation flags") { AppManager.nationFlagsList.isNotEmpty() }
        order.findViewById<View>(R.id.tvOrderArea).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("+82", text(order, R.id.tvOrderArea))

        val popup = openCalendar(order)
        val picker = pickerOf(popup)
        tapDay(picker, day(2))
        tapDay(picker, day(5))
        // Days 2 through 5 counted inclusively make four days.
        assertEquals("共4天", popup.countTv.text.toString())
        finish(popup)
        val label = SimpleDateFormat("MM月dd日").format(day(2))
        // The arrival label is the MM月dd日 date, two spaces, then the weekday starting with 周. The
        // message argument shows the actual text if the check fails.
        assertTrue(text(order, R.id.tvOrderInTime), text(order, R.id.tvOrderInTime).startsWith("$label  周"))
        assertTrue(text(order, R.id.tvOrderOutTime).startsWith(SimpleDateFormat("MM月dd日").format(day(5))))
        assertEquals("共4天", text(order, R.id.tvOrderAllDays))

        // An 11-digit number in Korea's pattern, which is accepted once +82 is chosen.
        order.findViewById<EditText>(R.id.edtOrderPhoneNum).setText("01012345678")
        order.findViewById<EditText>(R.id.edtOrderWeChat).setText("wx_traveller")
        order.findViewById<View>(R.id.tvOrderFinish).performClick()
        val shadowMain = shadowOf(main)
        // `peek` leaves the started intent in the queue, so `nextStartedActivity` below still
        // returns it.
        Backend.waitFor("the booking") { shadowMain.peekNextStartedActivity() != null }
        val resultIntent = shadowMain.nextStartedActivity
        assertEquals(SubscribeResultActivity::class.java.name, resultIntent.component!!.className)

        val result = launch(SubscribeResultActivity::class.java, resultIntent)
        val info = result.findViewById<TextView>(R.id.tvSubscribeResultInfo)
        // The QR text comes from the backend after launch, so the test waits for it before tapping
        // the code image.
        Backend.waitFor("the service QR") { info.text.toString() == "请添加微信客服：dutyfree_service" }
        result.findViewById<View>(R.id.imgSubscribeResultCode).performClick()
        val photo = shadowOf(result).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, photo.component!!.className)
        assertTrue(photo.getStringExtra("photoViewUrl")!!.endsWith("qr-big.png"))
    }

    @Test
    fun serviceTabShowsTheQrEnlargesItAndOpensTheChat() {
        val main = launch(MainActivity::class.java)
        val service = tab(main, R.id.rbMainService, 2)
        Backend.waitFor("the service QR") { text(service, R.id.tvServiceFragmentWx) == "请添加返点客服微信号：dutyfree_service" }

        service.findViewById<View>(R.id.imgServiceFragmentQrCode).performClick()
        val photoIntent = shadowOf(main).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, photoIntent.component!!.className)
        val bigUrl = photoIntent.getStringExtra("photoViewUrl")!!
        // The enlarged QR must be served by the test backend, which the check of both the URL's
        // start and its end shows.
        assertTrue(bigUrl, bigUrl.startsWith(Backend.server!!.url) && bigUrl.endsWith("qr-big.png"))
        assertFalse(launch(PhotoViewActivity::class.java, photoIntent).isFinishing)

        service.findViewById<View>(R.id.tvServiceOnline).performClick()
        val chatIntent = shadowOf(main).nextStartedActivity
        assertEquals(ServiceChatActivity::class.java.name, chatIntent.component!!.className)
        assertEquals("在线客服", chatIntent.getStringExtra("title"))
        assertFalse(launch(ServiceChatActivity::class.java, chatIntent).isFinishing)
    }

    @Test
    fun bookingFieldChecksStopTheSubmissionInOrder() {
        val main = launch(MainActivity::class.java)
        val order = tab(main, R.id.rbMainOrder, 1)
        val phone = order.findViewById<EditText>(R.id.edtOrderPhoneNum)
        val wechat = order.findViewById<EditText>(R.id.edtOrderWeChat)
        // Fills both fields, taps Finish and returns the latest toast, so each call shows which
        // check stopped that submission.
        fun submit(p: String, w: String): String? {
            phone.setText(p); wechat.setText(w)
            order.findViewById<View>(R.id.tvOrderFinish).performClick()
            return toast()
        }
        assertEquals("请输入手机号", submit("", "wx_traveller"))
        // The default pattern is China's: a 1 and ten more digits.
        assertEquals("请输入正确的手机号格式", submit("1380013800", "wx_traveller"))
        assertEquals("请输入微信号", submit("13800138000", ""))
        // No check passed, so no result screen was started.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun dayCountSpansBothEndsAndAHalfPickedRangeKeepsTheLastOne() {
        val main = launch(MainActivity::class.java)
        val order = tab(main, R.id.rbMainOrder, 1)
        // Defaults: now and one day later count as two days.
        assertEquals("共2天", text(order, R.id.tvOrderAllDays))

        val popup = openCalendar(order)
        assertEquals("共2天", popup.countTv.text.toString())
        val picker = pickerOf(popup)
        tapDay(picker, day(3))
        // Days 3 through 9 counted inclusively make seven days.
        tapDay(picker, day(3 + 6))
        assertEquals("共7天", popup.countTv.text.toString())
        finish(popup)
        assertEquals("共7天", text(order, R.id.tvOrderAllDays))

        // User mistake: only the arrival day is tapped before Finish. The popup asks for the
        // leave day, and the order tab keeps the range it had.
        val again = openCalendar(order)
        tapDay(pickerOf(again), day(4))
        assertEquals("请选择", again.leaveTime.text.toString())
        assertEquals("共0天", again.countTv.text.toString())
        finish(again)
        // With only one day tapped, the popup keeps no end date, and Finish leaves the order tab's
        // range as it was.
        assertNull(again.endDate)
        assertEquals("共7天", text(order, R.id.tvOrderAllDays))
        assertTrue(text(order, R.id.tvOrderInTime).startsWith(SimpleDateFormat("MM月dd日").format(day(3))))
    }
}
