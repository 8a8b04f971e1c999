package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Small UI helpers shared by the message and order job tests. */
object Ui {
    /** Lays a list out tall enough for every row and returns the row views, adapter order. */
    fun rows(rv: RecyclerView): List<View> {
        ShadowLooper.idleMainLooper()
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 30000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    fun find(root: View, text: String): View? = if (root is TextView && root.text.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it), text) }.firstOrNull() }

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The user pulls the list down (the refresh gesture). */
    fun pullDown(srl: SmartRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** The user scrolls past the list's end (the load-more gesture). */
    fun pullUp(srl: SmartRefreshLayout, rv: RecyclerView) =
        (SmartRefreshLayout::class.java.getDeclaredField("scrollListener").apply { isAccessible = true }.get(srl) as RecyclerView.OnScrollListener).onScrolled(rv, 0, 1)
}

/** Records the app's bus events, so a test can wait for a reply of its own request. */
class Heard {
    val events = ArrayList<TourEventEntity<*>>()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun on(e: TourEventEntity<*>) { events += e }

    fun count(tag: String) = events.count { it.tag == tag }

    /** Runs [action], then waits for one more event named [tag]; returns it. */
    fun after(tag: String, action: () -> Unit): TourEventEntity<*> {
        val before = count(tag)
        action()
        Backend.waitFor(tag) { count(tag) > before }
        return events.last { it.tag == tag }
    }
}

class MessageJobsTest : JobTest() {
    private val heard = Heard()

    @Before fun listen() = EventBus.getDefault().register(heard)

    @After fun close() = EventBus.getDefault().unregister(heard)

    /** Mine tab → messages (both row layouts), refresh, end of paging, a message's rows and its enlarged image. */
    @Test
    fun messagesFromTheMineTabRefreshPageAndOpenTheDetail() {
        val main = launch(MainActivity::class.java, Intent())
        main.findViewById<RadioButton>(R.id.rbMainMine).performClick()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.rlMineMessage).performClick()
        val list = heard.after("getMessageListSuccessful") { follow(main, MessageActivity::class.java) }
        val a = controllers.last().get() as MessageActivity
        val rv = a.findViewById<RecyclerView>(R.id.rcvMineMessage)
        val srl = a.findViewById<SmartRefreshLayout>(R.id.srlMineMessage)
        assertEquals(3, (list.data as List<*>).size)
        var rows = Ui.rows(rv)
        assertEquals(listOf("提现到账提醒", "济州岛免税店返点上调", "欢迎使用"), rows.map { Ui.text(it, R.id.tvMineMessageTitle) })
        assertEquals("Dune 箱包最高 9%", Ui.text(rows[1], R.id.tvMineMessageContext))
        // Only the message with a cover gets the layout with an image.
        assertEquals(listOf(false, true, false), rows.map { it.findViewById<View>(R.id.imgMineMessageCover) != null })
        assertEquals(2, a.page)

        // A first page shorter than 10 is the end: scrolling past it asks for nothing.
        Ui.pullUp(srl, rv)
        Ui.idle(300)
        assertEquals(1, heard.count("getMessageListSuccessful"))
        // Refresh reloads page 1 and replaces the rows (no duplicates); the spinner stops.
        heard.after("getMessageListSuccessful") { Ui.pullDown(srl) }
        rows = Ui.rows(rv)
        assertEquals(3, rows.size)
        assertEquals(2, a.page)
        assertTrue(!srl.isRefreshing)

        rows[1].performClick()
        val toDetail = shadowOf(a).nextStartedActivity
        assertEquals(MessageDetailActivity::class.java.name, toDetail.component!!.className)
        assertEquals("2", toDetail.getStringExtra("id"))

        heard.after("getMessageDetailSuccessful") { launch(MessageDetailActivity::class.java, toDetail) }
        val d = controllers.last().get() as MessageDetailActivity
        val drows = Ui.rows(d.findViewById(R.id.rcvMessageDetailList))
        // Header (title, time), then one text row and one image row.
        assertEquals(3, drows.size)
        assertEquals("济州岛免税店返点上调", Ui.text(drows[0], R.id.tvMessageDetailTitle))
        assertTrue(Ui.text(drows[0], R.id.tvMessageDetailTime).isNotEmpty())
        assertEquals("即日起济州岛免税店 Dune 箱包普通返点上调至 9%。", Ui.text(drows[1], R.id.tvItemMessageDetailContext))
        val img = drows[2].findViewById<View>(R.id.imgItemMessageDetail)
        assertEquals(View.VISIBLE, img.visibility)
        img.performClick()
        val zoom = shadowOf(d).nextStartedActivity
        assertEquals(PhotoViewActivity::class.java.name, zoom.component!!.className)
        val url = Backend.server!!.url + "img/message-2.png"
        assertEquals(url, zoom.getStringExtra("photoViewUrl"))

        // A row recycled for another picture before its first one arrives keeps the picture it now shows.
        val adapter = MessageDetailAdapter(d, arrayListOf(ContentBean().apply { image = "$url?late" }, ContentBean().apply { image = url }))
        val (recycled, other) = List(2) { adapter.createViewHolder(d.findViewById(R.id.rcvMessageDetailList), 1) }
        fun picture(h: BaseViewHolder) = (h.getView<ImageView>(R.id.imgItemMessageDetail).drawable as? BitmapDrawable)?.bitmap
        adapter.bindViewHolder(recycled, 1)
        Backend.waitFor("the picture") { picture(recycled) != null }
        adapter.bindViewHolder(recycled, 0)
        adapter.bindViewHolder(other, 0)
        adapter.bindViewHolder(recycled, 1)
        val shown = picture(recycled)
        Backend.waitFor("the late picture") { picture(other) != null }
        assertSame(shown, picture(recycled))

        // Opened from the list, back only closes the detail.
        d.findViewById<View>(R.id.rlTitleBarBack).performClick()
        assertTrue(d.isFinishing)
        assertNull(shadowOf(d).nextStartedActivity)
    }

    /** From a push: the click hands the message id and isPush; back then opens the main screen. */
    @Test
    fun aMessageOpenedFromAPushGoesBackToTheMainScreen() {
        val push = Intent().putExtra("id", "1").putExtra("isPush", true)
            .setClassName("com.cybenix.duty.gulldutyfreeshop", MessageDetailActivity::class.java.name)
        heard.after("getMessageDetailSuccessful") { launch(MessageDetailActivity::class.java, push) }
        val d = controllers.last().get() as MessageDetailActivity
        val rows = Ui.rows(d.findViewById(R.id.rcvMessageDetailList))
        assertEquals("欢迎使用", Ui.text(rows[0], R.id.tvMessageDetailTitle))
        assertEquals(2, rows.size)

        d.findViewById<View>(R.id.rlTitleBarBack).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        assertTrue(d.isFinishing)
    }

    /** A message that is gone: the server's word is toasted and the detail gets no rows. */
    @Test
    fun aMessageThatIsGoneIsToastedAndLeavesTheDetailEmpty() {
        val intent = Intent().putExtra("id", "99").setClassName("com.cybenix.duty.gulldutyfreeshop", MessageDetailActivity::class.java.name)
        heard.after("getMessageDetailError") { launch(MessageDetailActivity::class.java, intent) }
        ShadowLooper.idleMainLooper()
        assertNotNull(Ui.find(ShadowToast.getLatestToast().view, "消息不存在"))
        val rows = Ui.rows((controllers.last().get() as MessageDetailActivity).findViewById(R.id.rcvMessageDetailList))
        assertEquals(1, rows.size)
    }
}
