/*
 * Robolectric tests that drive the order list and order detail screens against the test backend,
 * checking what a logged-in member sees and what each tap asks the server for. Setup registers
 * `heard` on EventBus, logs in, and posts three receipt photos once per class run, which gives six
 * orders in all. Each test then opens the list through `openList`. Every step waits on events that
 * `heard` records: `heard.after` runs a tap and waits for the named event, and `heard.count`
 * tallies events so far. The `pick`, `openCalendar`, `tapDay` and `calendar` helpers turn filter
 * and date-range taps into fresh list requests.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.baseutils.widget.SlideFromTopPopup
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.mine.message.Heard
import com.cybenix.duty.gulldutyfreeshop.mine.message.Ui
import com.cybenix.duty.gulldutyfreeshop.post.ImageBean
import com.cybenix.duty.gulldutyfreeshop.post.PostMode
import com.cybenix.duty.gulldutyfreeshop.post.PostReceiptPresenter
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.squareup.timessquare.CalendarPickerView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date

class MyOrderJobsTest : JobTest() {
    companion object {
        /**
         * Class-wide flag, so only the first test of a run posts the receipts and later tests
         * reuse the orders already on the server. `freshServer` clears it before the class's first
         * test, so each class run uploads exactly once.
         */
        var uploaded = false

        @BeforeClass @JvmStatic fun freshServer() { uploaded = false }

        /**
         * Text expected in the state-explanation dialog for the order shown as 已终审, both from its
         * list row and from its detail screen.
         */
        const val FINAL_HINT = "审核人员最终确认您的信息无误，进入汇款阶段。如您没有填写收款信息，请在“我的”--“收款信息”中设置"
    }

    /**
     * Collects EventBus events by name for `after` and `count`. JUnit makes a new test instance
     * per test, so each test starts with its own counts.
     */
    private val heard = Heard()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logged in, with three receipts uploaded (three new orders awaiting review) beside the demo member's three. */
    @Before fun logInAndUpload() {
        // Registration comes before log-in and uploads so that their events are recorded; without
        // it the wait for three upload events would never end.
        EventBus.getDefault().register(heard)
        Backend.logIn()
        if (uploaded) return
        // Writes three tiny files into the cache dir whose last byte is the index i, so no two
        // photos have the same bytes.
        val photos = (1..3).map { i ->
            ImageBean(File(app.cacheDir, "receipt$i.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, i.toByte())) }.path)
        }
        // All three photos go up in SG mode in one call. The wait below expects one
        // postReceiptPhotoSuccessful event per photo.
        PostReceiptPresenter(app, MyOrderJobsTest::class).postReceiptPhotos(ArrayList(photos), PostMode.SG_MODE)
        Backend.waitFor("uploads") { heard.count("postReceiptPhotoSuccessful") == 3 }
        uploaded = true
    }

    @After fun close() = EventBus.getDefault().unregister(heard)

    /** My orders, opened directly or from [main] (the mine tab's entry tapped), once its shops and summary came. */
    private fun openList(main: Activity? = null): MyOrderActivity {
        // Starts the screen inside `after` so that its first list response is the one awaited.
        // When `main` is given, the screen is entered by following the intent `main` started;
        // otherwise it is launched directly.
        heard.after("postMyOrderSuccessful") { main?.let { follow(it, MyOrderActivity::class.java) } ?: launch(MyOrderActivity::class.java) }
        // The list response alone is not enough: the shop popup and the summary fill from two
        // further events, and assertions on them would race without this wait.
        Backend.waitFor("shops and summary") { heard.count("dutyFreeShopList") > 0 && heard.count("postMyOrderTopInfoSuccessful") > 0 }
        // The activity just launched or followed is the newest controller.
        return controllers.last().get() as MyOrderActivity
    }

    private fun rows(a: Activity) = Ui.rows(a.findViewById(R.id.rcvMineOrder))

    /** Taps a filter label, then an entry of the popup it drops down; waits for the filtered list. */
    private fun pick(a: MyOrderActivity, label: Int, popup: SlideFromTopPopup, item: String) {
        // The popup needs a short idle to show after the label tap. `Ui.rows` runs on the popup's
        // own recycler before `Ui.find` searches it for `item`, and `!!` fails the test if no row
        // has that text.
        heard.after("postMyOrderSuccessful") {
            a.findViewById<View>(label).performClick()
            Ui.idle(150)
            assertTrue(popup.isShowing)
            Ui.find(popup.findViewById<RecyclerView>(R.id.rcvFromTopPopup).also { Ui.rows(it) }, item)!!.performClick()
            Ui.idle(600)
        }
    }

    /**
     * ISO yyyy-MM-dd form of the date `minusDays` days before today, the same form that `tapDay`
     * matches and that the detail screen shows as the apply date.
     */
    private fun day(minusDays: Long) = LocalDate.now().minusDays(minusDays).toString()

    /** Taps one day of the range calendar in the open date dialog. */
    private fun tapDay(cal: CalendarPickerView, date: String) {
        // Finds the day cell by walking each month view the calendar's adapter builds and keeping
        // views tagged with a MonthCellDescriptor. It reads the tag's `isCurrentMonth` and
        // `getDate` by reflection. The current-month check skips a same-date cell that appears as
        // padding in a neighbouring month's grid.
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        fun cells(v: View): List<View> = if (v.tag?.javaClass?.simpleName == "MonthCellDescriptor") listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { cells(g.getChildAt(it)) } } ?: listOf()
        fun prop(o: Any, name: String) = o.javaClass.getMethod(name).apply { isAccessible = true }.invoke(o)
        // The sequence builds month views only until a match is found; `first` throws if the date
        // lies outside the calendar's months.
        val cell = (0 until cal.adapter.count).asSequence().flatMap { cells(cal.adapter.getView(it, null, cal)) }.first {
            prop(it.tag, "isCurrentMonth") == true && fmt.format(prop(it.tag, "getDate") as Date) == date
        }
        cell.performClick()
    }

    /**
     * Confirms whichever dialog opened last by clicking its view with text 确定; `!!` fails the test
     * if there is none.
     */
    private fun confirmLatestDialog() = Ui.find(ShadowDialog.getLatestDialog().window!!.decorView, "确定")!!.performClick()

    /** Mine tab → my orders after the uploads: rows, summary, shop labels, paging to the end. */
    @Test
    fun myOrdersFromTheMineTabShowSummaryAndPageToTheEnd() {
        val main = launch(MainActivity::class.java, Intent())
        main.findViewById<RadioButton>(R.id.rbMainMine).performClick()
        // The mine tab's view is created only after the tab tap, so the order entry is looked up
        // only once it exists.
        Backend.waitFor("mine tab") { main.findViewById<View>(R.id.rlMineMyOrder) != null }
        main.findViewById<View>(R.id.rlMineMyOrder).performClick()
        val a = openList(main)

        // Page 1 holds 5 of the 6 orders, newest first: 3 uploads, then seed orders 3 and 2.
        var rows = rows(a)
        // Pages hold five orders: six orders give 5 rows here, and page 2 adds the sixth.
        assertEquals(5, rows.size)
        val cash = rows[4]
        assertEquals("济州岛免税店", Ui.text(cash, R.id.tvMyOrderItemName))
        assertEquals("现金返点", Ui.text(cash, R.id.tvMyOrderItemModeType))
        assertEquals("150.00(美元)", Ui.text(cash, R.id.tvMyOrderItemCostNum))
        assertEquals("+35.50", Ui.text(cash, R.id.tvMyOrderItemReNum))
        assertEquals("已终审", Ui.text(cash, R.id.tvMyOrderItemState))
        // A finally reviewed order has its close control hidden, while row 3 still shows it.
        assertEquals(View.GONE, cash.findViewById<View>(R.id.rlMyOrderCloseOrderRoot).visibility)
        assertEquals(View.VISIBLE, rows[3].findViewById<View>(R.id.rlMyOrderCloseOrderRoot).visibility)
        // A row recycled for an order of another mode keeps no mode label of the cash order.
        val adapter = MyOrderAdapter(R.layout.item_my_order_list, arrayListOf(MyOrderBean().apply { cashback_mode = 1 }, MyOrderBean().apply { cashback_mode = 2 }))
        val recycled = adapter.createViewHolder(a.findViewById(R.id.rcvMineOrder), 0)
        adapter.bindViewHolder(recycled, 0)
        adapter.bindViewHolder(recycled, 1)
        assertEquals("", Ui.text(recycled.itemView, R.id.tvMyOrderItemModeType))
        // Summary: rebate due (order 2), totals per currency, rebate paid (order 1).
        assertEquals(listOf("35", "470", "250000", "+181"), listOf(R.id.tvMineOrderWaitReRMB, R.id.tvMineOrderUSD, R.id.tvMineOrderKRW,
            R.id.tvMineOrderHasRe).map { Ui.text(a.window.decorView, it) })
        // The popup lists an all-shops entry first, then the shops from the shop-list response.
        assertEquals(listOf("全部免税店", "仁川机场免税店", "济州岛免税店", "首尔市内免税店"), a.shopPopup.itemList)

        val srl = a.findViewById<SmartRefreshLayout>(R.id.srlMyOrder)
        val rv = a.findViewById<RecyclerView>(R.id.rcvMineOrder)
        // `after` returns the awaited event, whose `page` is the page that was loaded.
        val page2 = heard.after("postMyOrderSuccessful") { Ui.pullUp(srl, rv) }
        assertEquals(2, page2.page)
        rows = rows(a)
        assertEquals(6, rows.size)
        assertEquals("已汇款", Ui.text(rows[5], R.id.tvMyOrderItemState))
        // `page` holds the next page to request, so it reads 3 after page 2 has loaded.
        assertEquals(3, a.page)
        // An empty page 3 ends the list: the page stays and a further pull asks for nothing.
        heard.after("postMyOrderSuccessful") { Ui.pullUp(srl, rv) }
        assertEquals(6, rows(a).size)
        assertEquals(3, a.page)
        // The event count is taken before the extra pull. An unchanged count after 300 ms of idle
        // shows that no request was sent.
        val asked = heard.count("postMyOrderSuccessful")
        Ui.pullUp(srl, rv)
        Ui.idle(300)
        assertEquals(asked, heard.count("postMyOrderSuccessful"))
    }

    /** Opens the date popup's custom entry (shown as [label]) and returns the date dialog's content. */
    private fun openCalendar(a: MyOrderActivity, label: String): View {
        // The entry is found by its current text: 自定义 at first, and the chosen range once a custom
        // range has been applied. The date dialog is a PopupWindow, so the application's latest
        // popup window holds it.
        a.findViewById<View>(R.id.tvMineOrderDate).performClick()
        Ui.idle(150)
        Ui.find(a.datePopup.findViewById<RecyclerView>(R.id.rcvFromTopPopup).also { Ui.rows(it) }, label)!!.performClick()
        Ui.idle(600)
        return shadowOf(app).latestPopupWindow.contentView
    }

    /**
     * Returns the CalendarPickerView among the children of rlCalendarSelectShow; `first` throws if
     * there is none.
     */
    private fun calendar(dialog: View) = dialog.findViewById<ViewGroup>(R.id.rlCalendarSelectShow)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.first { it is CalendarPickerView } as CalendarPickerView

    /** Filters: dates (preset, custom range in the calendar), state and shop are what the server filters by. */
    @Test
    fun filtersGoToTheServerAndAnUnfinishedRangeKeepsTheLastOne() {
        val a = openList()
        val srl = a.findViewById<SmartRefreshLayout>(R.id.srlMyOrder)
        val rv = a.findViewById<RecyclerView>(R.id.rcvMineOrder)
        pick(a, R.id.tvMineOrderDate, a.datePopup, "最近7天")
        // Four of the six orders fall within the last seven days.
        assertEquals(4, rows(a).size)
        // Once a choice closes the popup, the date label is no longer marked as selected.
        assertFalse(a.findViewById<View>(R.id.tvMineOrderDate).isSelected)

        // Custom range: 12 to 8 days ago holds order 2 (10 days ago) alone.
        val range = "${day(12)} ~ ${day(8)}"
        var dialog = openCalendar(a, "自定义")
        tapDay(calendar(dialog), day(12))
        tapDay(calendar(dialog), day(8))
        // Finish sends the list request, and `after` waits for its response before the rows are
        // read.
        heard.after("postMyOrderSuccessful") { dialog.findViewById<View>(R.id.btCalendarSelectFinish).performClick() }
        assertEquals(listOf("150.00(美元)"), rows(a).map { Ui.text(it, R.id.tvMyOrderItemCostNum) })
        // The label reads 自定义 while the entry itself carries the range.
        assertEquals("自定义", Ui.text(a.window.decorView, R.id.tvMineOrderDate))
        assertEquals(range, a.datePopup.itemList[3])
        // Load-more keeps the range: its page 2 is empty, nothing is appended.
        heard.after("postMyOrderSuccessful") { Ui.pullUp(srl, rv) }
        assertEquals(1, rows(a).size)

        // User slip: reopening the calendar, tapping one day only and finishing keeps the last range.
        Ui.idle(600)
        // The fourth entry now reads as the range, so it is opened by that text.
        dialog = openCalendar(a, range)
        tapDay(calendar(dialog), day(1))
        // Finish with one day tapped still sends a request, and that request uses the last
        // complete range.
        heard.after("postMyOrderSuccessful") { dialog.findViewById<View>(R.id.btCalendarSelectFinish).performClick() }
        assertEquals(listOf("150.00(美元)"), rows(a).map { Ui.text(it, R.id.tvMyOrderItemCostNum) })
        assertEquals(range, a.datePopup.itemList[3])

        pick(a, R.id.tvMineOrderDate, a.datePopup, "全部日期")
        // Choosing a preset turns the fourth entry's text back to 自定义.
        assertEquals("自定义", a.datePopup.itemList[3])
        // Refilled from its own list, the popup keeps its entries.
        a.datePopup.notifyAdapter(a.datePopup.itemList)
        assertEquals(4, a.datePopup.itemList.size)
        pick(a, R.id.tvMineOrderAllState, a.statePopup, "已汇款")
        assertEquals(listOf("已汇款"), rows(a).map { Ui.text(it, R.id.tvMyOrderItemState) })
        assertEquals("已汇款", Ui.text(a.window.decorView, R.id.tvMineOrderAllState))
        // Paid orders of a shop that has none: one placeholder row.
        pick(a, R.id.tvMineOrderAllShop, a.shopPopup, "济州岛免税店")
        val rows = rows(a)
        assertEquals(1, rows.size)
        // The placeholder row has no name view, which sets it apart from an order row.
        assertEquals(null, rows[0].findViewById<View>(R.id.tvMyOrderItemName))
        pick(a, R.id.tvMineOrderAllState, a.statePopup, "全部")
        // With the shop filter still on 济州岛免税店, every state leaves one order.
        assertEquals(listOf("济州岛免税店"), rows(a).map { Ui.text(it, R.id.tvMyOrderItemName) })
        // Back to every order: a full first page lets load-more fetch page 2 again.
        pick(a, R.id.tvMineOrderAllShop, a.shopPopup, "全部免税店")
        assertEquals(5, rows(a).size)
        heard.after("postMyOrderSuccessful") { Ui.pullUp(srl, rv) }
        assertEquals(6, rows(a).size)
    }

    /** Close an order from the list, then another from its detail screen; the list follows both. */
    @Test
    fun closingAnOrderFromTheListAndFromTheDetail() {
        val a = openList()
        var rows = rows(a)
        // Row 0 is the newest upload, which still awaits review.
        assertEquals("待审核", Ui.text(rows[0], R.id.tvMyOrderItemState))
        // The close icon first opens a confirmation dialog, and nothing is sent until it is
        // confirmed.
        rows[0].findViewById<View>(R.id.imgMyOrderClose).performClick()
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(Ui.find(ShadowDialog.getLatestDialog().window!!.decorView, "订单关闭后将无法再次操作"))
        // Confirming closes the order and reloads the list; `after` waits for that reload.
        heard.after("postMyOrderSuccessful") { confirmLatestDialog() }
        rows = rows(a)
        assertEquals("已关闭", Ui.text(rows[0], R.id.tvMyOrderItemState))
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.rlMyOrderCloseOrderRoot).visibility)

        rows[1].findViewById<View>(R.id.rlMyOrderItemRoot).performClick()
        // The detail screen is followed once its detail response has come.
        heard.after("postMyOrderDetailSuccessful") { follow(a, MyOrderDetailActivity::class.java) }
        val d = controllers.last().get() as MyOrderDetailActivity
        val root = d.window.decorView
        assertEquals("待审核", Ui.text(root, R.id.tvOrderDetailState))
        // While the order awaits review, the detail screen shows the bar holding the close action.
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.rlMyOrderDetailRoot).visibility)
        d.findViewById<View>(R.id.tvMyOrderDetailCloseOrder).performClick()
        // Closing from the detail screen is awaited through the list's reload event, which also
        // proves the list behind it was refreshed.
        heard.after("postMyOrderSuccessful") { confirmLatestDialog() }
        assertEquals("已关闭", Ui.text(root, R.id.tvOrderDetailState))
        assertEquals(View.GONE, d.findViewById<View>(R.id.rlMyOrderDetailRoot).visibility)
        // The list underneath reloaded too.
        assertEquals("已关闭", Ui.text(rows(a)[1], R.id.tvMyOrderItemState))
    }

    /** State explanation from the list, the detail screen with its photo, chat, explanation and back. */
    @Test
    fun stateExplanationAndTheDetailScreen() {
        val a = openList()
        val rows = rows(a)
        rows[4].findViewById<View>(R.id.imgMyOrderItemStateHint).performClick()
        val hint = ShadowDialog.getLatestDialog()
        assertNotNull(Ui.find(hint.window!!.decorView, "订单状态说明"))
        assertNotNull(Ui.find(hint.window!!.decorView, FINAL_HINT))
        // The explanation dialog keeps its 取消 button hidden, so only one button shows.
        assertEquals(View.GONE, Ui.find(hint.window!!.decorView, "取消")!!.visibility)
        hint.dismiss()

        rows[4].findViewById<View>(R.id.rlMyOrderItemRoot).performClick()
        heard.after("postMyOrderDetailSuccessful") { follow(a, MyOrderDetailActivity::class.java) }
        val d = controllers.last().get() as MyOrderDetailActivity
        val root = d.window.decorView
        // Row 4's order: the detail screen shows the amount with a $ prefix where the list shows
        // the (美元) suffix, and its apply date is ten days ago, the same order the custom-range
        // test finds.
        assertEquals(listOf("消费金额(美元)", "$150.00", "+35.50", "已终审", "济州岛免税店", "Aurora 美妆", day(10), "现金返点", "10", "10%"),
            listOf(R.id.tvOrderDetailCostTitle, R.id.tvOrderDetailCostUS, R.id.tvOrderDetailReNumRMB, R.id.tvOrderDetailState,
                R.id.tvOrderDetailDutyFreeName, R.id.tvOrderDetailTypeName, R.id.tvOrderDetailApplyDate, R.id.tvOrderDetailModeType,
                R.id.tvOrderDetailDiscountNum, R.id.tvOrderDetailReRebate).map { Ui.text(root, it) })
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.llOrderDetailDiscountNum).visibility)
        // A finally reviewed order hides the close bar on the detail screen as well as in the
        // list.
        assertEquals(View.GONE, d.findViewById<View>(R.id.rlMyOrderDetailRoot).visibility)

        d.findViewById<View>(R.id.imgMyOrderDetailStateHint).performClick()
        assertNotNull(Ui.find(ShadowDialog.getLatestDialog().window!!.decorView, FINAL_HINT))
        ShadowDialog.getLatestDialog().dismiss()

        d.findViewById<View>(R.id.imgOrderDetailPhoto).performClick()
        val zoom = shadowOf(d).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, zoom.component!!.className)
        // The photo URL is the test server's base URL plus the order's relative image path.
        assertEquals(Backend.server!!.url + "img/receipt-1.png", zoom.getStringExtra("photoViewUrl"))

        d.findViewById<View>(R.id.llTitleBarRight).performClick()
        val chat = shadowOf(d).nextStartedActivity
        assertEquals(ServiceChatActivity::class.java.name, chat.component!!.className)
        assertEquals("在线客服", chat.getStringExtra("title"))

        d.findViewById<View>(R.id.rlTitleBarBack).performClick()
        // The title bar's back button finishes the detail screen.
        assertTrue(d.isFinishing)
    }
}
