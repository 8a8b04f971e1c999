/*
 * Tests the home tab and the screens reached from it against the test backend: the shop list, a
 * shop's rebate page with its SG and MG sections, the brand search on that page, a brand's shops,
 * the help screens and the home shortcuts. openShopPage is the shared way in: it waits for the
 * home list, taps the first shop (row 1, because row 0 is the shortcut header) and follows to the
 * shop page, which holds 7 rows for shop 1. Most navigation checks only read the next started
 * intent from the starting screen's shadow; a screen is launched only when the test goes on to use
 * it.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.message.MessageActivity
import com.cybenix.duty.gulldutyfreeshop.mine.order.MyOrderActivity
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.service.ServiceChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The home tab's shop list and shortcuts, a shop's rebate page, a brand's shops, the help screens. */
class HomeJobsTest : JobTest() {
    /**
     * Takes the next started intent and returns its class name, or null; each call uses up one
     * intent, so each check must come right after its tap.
     */
    private fun started(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /**
     * Page 0 of the main pager is the home fragment, and its view must already exist.
     */
    private fun homeOf(main: MainActivity): View = main.pagerAdapter.getItem(0).view!!

    /** The shop page of shop 1 as the home list's first row opens it. */
    private fun openShopPage(): Pair<MainActivity, DutyFreeShopSearchActivity> {
        val main = launch(MainActivity::class.java)
        val list = homeOf(main).findViewById<RecyclerView>(R.id.rcvHome)
        // 4 rows are the header plus 3 shops.
        Backend.waitFor("the shop list") { list.adapter!!.itemCount == 4 }
        // Row 1 is the first shop.
        row(list, 1).findViewById<View>(R.id.llItemDutyFreeRoot).performClick()
        val page = follow(main, DutyFreeShopSearchActivity::class.java)
        // 7 rows for shop 1: SG header, 3 brands, MG header, 2 brands.
        Backend.waitFor("the shop's rebates") { page.findViewById<RecyclerView>(R.id.rcvDutyFreeShopSearch).adapter!!.itemCount == 7 }
        return main to page
    }

    @Test
    fun homeTabListsShopsAndARowOpensItsRebatePage() {
        val main = launch(MainActivity::class.java)
        val list = homeOf(main).findViewById<RecyclerView>(R.id.rcvHome)
        Backend.waitFor("the shop list") { list.adapter!!.itemCount == 4 }
        // The shop list is also kept app-wide: 3 shops, without the header.
        assertEquals(3, AppManager.dutyFreeList.size)
        val first = row(list, 1)
        assertEquals("仁川机场免税店", text(first, R.id.tvItemDutyFreeName))
        // Each shop row shows both its normal and its cash rate.
        assertEquals("8%", text(first, R.id.tvItemDutyFreeSgRate))
        assertEquals("12%", text(first, R.id.tvItemDutyFreeMgRate))

        // Row 2 is the second shop; the shop page gets its id 2 as an Int extra, with -1 as the
        // fallback when the extra is missing.
        row(list, 2).findViewById<View>(R.id.llItemDutyFreeRoot).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(DutyFreeShopSearchActivity::class.java.name, open.component!!.className)
        assertEquals(2, open.getIntExtra("dutyFreeShopDetailId", -1))
    }

    /** Shop 1: [SG header, 3 brands, MG header, 2 brands]; a short screen so the list scrolls past the MG header. */
    @Test
    @Config(qualifiers = "w360dp-h320dp")
    fun shopPageShowsBothSectionsAndItsTabsFollowTheScrollAndJump() {
        val page = openShopPage().second
        val list = page.findViewById<RecyclerView>(R.id.rcvDutyFreeShopSearch)
        // The page title is the shop's name, read from the TitleBar's own title view.
        assertEquals("仁川机场免税店", page.findViewById<TitleBar>(R.id.tbDutyFreeShopSearch).findViewById<TextView>(R.id.tvTitleBarTitle).text.toString())
        assertEquals("普通返点", text(row(list, 0), R.id.tvDutyFreeSearchItem))
        // Position 3 is the third SG brand, the one that carries a restriction hint.
        val hinted = row(list, 3)
        assertEquals("Cobalt 腕表", text(hinted, R.id.tvDutyFreeSearchItemName))
        assertEquals("3%", text(hinted, R.id.tvDutyFreeSearchItemRate))
        assertEquals("限正价商品", text(hinted, R.id.tvDutyFreeSearchItemHint))
        assertEquals("现金返点", text(row(list, 4), R.id.tvDutyFreeSearchItem))
        assertEquals("12%", text(row(list, 5), R.id.tvDutyFreeSearchItemRate))

        val title = page.findViewById<TextView>(R.id.tvDutyFreeSearchTitle)
        val sg = page.findViewById<TextView>(R.id.tvDutyFreeSearchSG)
        val mg = page.findViewById<TextView>(R.id.tvDutyFreeSearchMG)
        // Starts from the top so the jump below is a real move.
        list.scrollToPosition(0)
        ShadowLooper.idleMainLooper()
        // The MG tab jumps to its header (position 4): the tab and the title follow.
        mg.performClick()
        // Two seconds of looper time let the scroll finish before the first visible row is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(4, (list.layoutManager as android.support.v7.widget.LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals("现金返点", title.text.toString())
        // The active tab is bold and the other is normal.
        assertEquals(Typeface.BOLD, mg.typeface.style)
        assertEquals(Typeface.NORMAL, sg.typeface.style)
        // Scrolling back by hand past the header returns to the SG tab; the SG tab jumps to the top.
        list.scrollBy(0, -1)
        ShadowLooper.idleMainLooper()
        assertEquals("普通返点", title.text.toString())
        assertEquals(Typeface.BOLD, sg.typeface.style)
        // Scrolling to 5 without a tap also switches the title, so the title follows the scroll
        // and not only the taps.
        list.scrollToPosition(5)
        ShadowLooper.idleMainLooper()
        assertEquals("现金返点", title.text.toString())
        sg.performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(0, (list.layoutManager as android.support.v7.widget.LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals("普通返点", title.text.toString())
    }

    @Test
    fun brandSearchInTheShopWaitsForTypingToStopAndABrandOpensItsShops() {
        val page = openShopPage().second
        val input = page.findViewById<EditText>(R.id.cdtDutyFreeSearch)
        val results = page.findViewById<RecyclerView>(R.id.rcvDutyFreeShopSearchResult)
        // The first keyword is replaced after 300 ms, before its wait runs out.
        input.setText("Bo")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        input.setText("Au")
        // Typing switches the page from the full list to the results panel at once, before any
        // request.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llDutyFreeSearchResult).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.llDutyFreeSearchList).visibility)
        // 400 ms after the last keystroke nothing is sent yet; after 500 ms only "Au" is searched.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        // A real sleep gives a sent request time to come back, so an empty result here shows that
        // nothing was sent yet.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(0, results.adapter!!.itemCount)
        // The extra 100 ms reaches 500 ms after the last keystroke and releases the search.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Backend.waitFor("the search reply") { results.adapter!!.itemCount == 4 }
        // A further pause checks that no later reply changes the count.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(4, results.adapter!!.itemCount)
        val brand = row(results, 1)
        assertEquals("Aurora 美妆", text(brand, R.id.tvDutyFreeSearchItemName))

        brand.findViewById<View>(R.id.llDutyFreeSearchItemRoot).performClick()
        val open = shadowOf(page).nextStartedActivity
        assertEquals(BrandDetailActivity::class.java.name, open.component!!.className)
        // The brand page gets the brand id as an Int and its title as a String.
        assertEquals(1, open.getIntExtra("brand_id", -1))
        assertEquals("Aurora 美妆", open.getStringExtra("brand_title"))

        // Emptying the field brings the full list back.
        input.setText("")
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llDutyFreeSearchList).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.llDutyFreeSearchResult).visibility)
    }

    @Test
    fun brandDetailListsTheShopsCarryingTheBrand() {
        val page = openShopPage().second
        // Row 2 of shop 1's list is the second SG brand.
        row(page.findViewById(R.id.rcvDutyFreeShopSearch), 2).findViewById<View>(R.id.llDutyFreeSearchItemRoot).performClick()
        // Launched straight from the intent the tap started.
        val brand = launch(BrandDetailActivity::class.java, shadowOf(page).nextStartedActivity)
        val list = brand.findViewById<RecyclerView>(R.id.rcvBrandDetail)
        // Two shops carry this brand: shop 1 at 6% and the city shop.
        Backend.waitFor("the brand's shops") { list.adapter!!.itemCount == 2 }
        assertEquals("Boreal 香水", brand.findViewById<TitleBar>(R.id.tbBrandDetail).findViewById<TextView>(R.id.tvTitleBarTitle).text.toString())
        assertEquals("仁川机场免税店", text(row(list, 0), R.id.tvDutyFreeSearchItemName))
        assertEquals("6%", text(row(list, 0), R.id.tvDutyFreeSearchItemRate))
        assertEquals("首尔市内免税店", text(row(list, 1), R.id.tvDutyFreeSearchItemName))
    }

    @Test
    fun reserveOnTheShopPageLandsOnTheOrderTab() {
        val (main, page) = openShopPage()
        // Reserve closes the shop page, and the main screen is expected to show the order tab
        // (page 1).
        page.findViewById<View>(R.id.tvDutyFreeSearchOrder).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(page.isFinishing)
        assertEquals(1, main.findViewById<ViewPager>(R.id.vpMain).currentItem)

        // Consult on the finishing page still opens the chat screen.
        page.findViewById<View>(R.id.tvDutyFreeSearchConsult).performClick()
        assertEquals(ServiceChatActivity::class.java.name, started(page))
    }

    @Test
    fun calculatorGuideAndRebateRulesHelpScreens() {
        val calculator = launch(CalculatorActivity::class.java)
        // The question icon opens the calculator guide, launched from the intent it started.
        calculator.findViewById<View>(R.id.imgCalculatorQuestionGo).performClick()
        val guide = launch(CalculatorQuestionActivity::class.java, shadowOf(calculator).nextStartedActivity)
        guide.findViewById<TitleBar>(R.id.tbCalculatorQuestion).findViewById<View>(R.id.rlTitleBarBack).performClick()
        assertTrue(guide.isFinishing)

        val help = launch(QuestionSetActivity::class.java)
        // One second of looper time lets delayed setup run before the picture is awaited.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val image = help.findViewById<ImageView>(R.id.imgQuestion)
        Backend.waitFor("the help picture") { image.drawable != null }
        // The help picture is laid out 7 times as tall as it is wide.
        assertEquals(image.layoutParams.width * 7, image.layoutParams.height)
        // Reads the solid fill of a tab's shape background to tell the selected tab from the
        // other.
        fun solid(id: Int) = (help.findViewById<View>(id).background as GradientDrawable).color!!.defaultColor
        help.findViewById<View>(R.id.tvQuestionMG).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The selected MG tab is blue_white and the unselected SG tab themeWhite.
        assertEquals(help.resources.getColor(R.color.blue_white), solid(R.id.tvQuestionMG))
        assertEquals(help.resources.getColor(R.color.themeWhite), solid(R.id.tvQuestionSG))
        // The overlay bar fades in with the scroll, opaque from 600 px.
        val scroll = help.findViewById<NestedScrollView>(R.id.nscQuestion)
        scroll.scrollTo(0, 300)
        // 300 of 600 px gives alpha 0.5.
        assertEquals(0.5f, help.findViewById<View>(R.id.tbAlphaQuestionSet).alpha, 0.01f)
        scroll.scrollTo(0, 900)
        // Past 600 px the alpha stays at 1.
        assertEquals(1f, help.findViewById<View>(R.id.tbAlphaQuestionSet).alpha, 0.01f)
        help.findViewById<TitleBar>(R.id.tbQuestionSet).findViewById<View>(R.id.rlTitleBarBack).performClick()
        assertTrue(help.isFinishing)
    }

    @Test
    fun homeShortcutsOpenTheirScreensAndTabs() {
        val main = launch(MainActivity::class.java)
        val home = homeOf(main)
        val list = home.findViewById<RecyclerView>(R.id.rcvHome)
        Backend.waitFor("the shop list") { list.adapter!!.itemCount == 4 }
        val header = row(list, 0)
        // The title bar and the consult button are in the fragment's own layout; the other
        // shortcuts are in the list's header row.
        fun tap(id: Int) = (if (id == R.id.tbHomeFragment || id == R.id.imgHomeConsult) home else header).findViewById<View>(id).performClick()

        // The title bar's right area and the activity banner both open messages.
        home.findViewById<TitleBar>(R.id.tbHomeFragment).findViewById<View>(R.id.llTitleBarRight).performClick()
        assertEquals(MessageActivity::class.java.name, started(main))
        tap(R.id.imgHomeActivity)
        assertEquals(MessageActivity::class.java.name, started(main))
        tap(R.id.imgHomeQuestion)
        assertEquals(QuestionSetActivity::class.java.name, started(main))
        // The model card opens the same help screen as the question shortcut.
        tap(R.id.llHomeModelCardRoot)
        assertEquals(QuestionSetActivity::class.java.name, started(main))
        tap(R.id.llHomeCalculator)
        assertEquals(CalculatorActivity::class.java.name, started(main))
        tap(R.id.imgHomeConsult)
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ServiceChatActivity::class.java.name, chat.component!!.className)
        // The title passed matches the default ServiceChatActivity shows when no title is given.
        assertEquals("在线客服", chat.getStringExtra("title"))
        tap(R.id.llHomeSubscribe)
        // Subscribe is checked by the main pager moving to page 1.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vpMain).currentItem)

        // Logged out, the invite, post-bill and my-orders shortcuts ask for log-in.
        tap(R.id.llHomeInvite)
        assertEquals(LoginActivity::class.java.name, started(main))
        tap(R.id.llHomeOrder)
        assertEquals(LoginActivity::class.java.name, started(main))
        // Logs the demo member in; the same shortcuts must then open their own screens.
        Backend.logIn()
        tap(R.id.llHomeInvite)
        assertEquals(RecommendActivity::class.java.name, started(main))
        tap(R.id.llHomeOrder)
        assertEquals(MyOrderActivity::class.java.name, started(main))
        tap(R.id.llHomePost)
        // Post-bill is checked on the main screen: after 400 ms of looper time its rlMinePostBill
        // panel is expected to be visible.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rlMinePostBill).visibility)
    }
}
