/*
 * Drives the my-bounty screens under Robolectric against the server reached through Backend: the
 * summary with its two paged tabs, the withdraw form, the withdrawal record list and a record's
 * detail. Tests run in name order. c_ takes the demo member's balance from 128.50 to 108.50. d_
 * then posts ten more withdrawals straight to the endpoint before it reads the records, and rules_
 * sorts after d_. Private helpers read library fields by reflection, so a test can fire the same
 * listener that a pull or a scroll would. Each test waits on Backend.waitFor conditions before it
 * asserts on views.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.GatheringActivity
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.GatheringPresenter
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** My bounty and withdrawals (withdraw, records, record detail) against the backend stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the withdrawals change the demo member's balance
class BountyJobsTest : JobTest() {
    /** Pull-to-refresh as the gesture does it: the spinner shows, then the layout's listener runs. */
    private fun refresh(srl: SwipeRefreshLayout) {
        // Setting isRefreshing from code shows the spinner but does not call the refresh listener,
        // so the private mListener is read and called by hand; the offline checks then rely on
        // that listener clearing the spinner again.
        srl.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(srl, "mListener").onRefresh()
    }

    /** Scrolls the list to its end, which asks the refresh layout for the next page. */
    private fun loadMore(rcv: RecyclerView) {
        // The last row is requested first; then the non-public dispatchOnScrolled reports a scroll
        // of dx 0, dy 1 (downward), which notifies the list's scroll listeners as a real scroll
        // past the end would.
        row(rcv, rcv.adapter!!.itemCount - 1)
        ReflectionHelpers.callInstanceMethod<Any>(rcv, "dispatchOnScrolled",
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Int::class.javaPrimitiveType, 1))
    }

    /**
     * Private flag of SmartRefreshLayout; the tests expect it to turn true once a page comes back
     * empty, and use it as the sign that paging has ended.
     */
    private fun noMoreData(srl: SmartRefreshLayout) = ReflectionHelpers.getField<Boolean>(srl, "noMoreData")

    /**
     * Destructured as (detail, users) by the tests, so the pager's adapter is expected to hold the
     * rebate-detail fragment first and the rebate-user fragment second.
     */
    private fun fragmentLists(bounty: MyBountyActivity) =
        (bounty.findViewById<android.support.v4.view.ViewPager>(R.id.vpMineBounty).adapter as MyBountyVpAdapter).fragmentList

    @Test
    fun a_myBountyFromMineTabShowsSummaryAndPagesBothTabs() {
        Backend.logIn()
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.rbMainMine).performClick()
        // Runs the work posted by the tab switch before the bounty row inside the mine tab is
        // clicked.
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.rlMineMyBounty).performClick()
        val bounty = follow(main, MyBountyActivity::class.java)

        Backend.waitFor("summary") { bounty.findViewById<TextView>(R.id.tvMineBountyWaitNum).text == "128.50" }
        assertEquals("+50.00", bounty.findViewById<TextView>(R.id.tvMineBountyHasNum).text.toString())
        val (detail, users) = fragmentLists(bounty)
        val detailList = detail.view!!.findViewById<RecyclerView>(R.id.rcvMineBountyRebateDetail)
        val userList = users.view!!.findViewById<RecyclerView>(R.id.rcvMineBountyRebateUser)
        // The tabs are checked only after the summary reply; each list then holds two rows.
        Backend.waitFor("both tabs") { detailList.adapter!!.itemCount == 2 && userList.adapter!!.itemCount == 2 }
        // newest first: the second-level friend's KRW order at 3%
        val first = row(detailList, 0)
        assertEquals("010****5678", text(first, R.id.tvMyBountyNickname))
        assertEquals("KRW 180000.00", text(first, R.id.tvMyBountyCoastNum))
        assertEquals("+28.62", text(first, R.id.tvMyBountyNum))
        assertEquals("010****5678", text(row(userList, 0), R.id.tvMyBountyRebateUserNickname))

        val tabs = bounty.findViewById<android.support.design.widget.TabLayout>(R.id.tblMineBounty)
        assertEquals(listOf("返佣明细", "返佣用户"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        tabs.getTabAt(1)!!.select()
        assertEquals(1, bounty.findViewById<android.support.v4.view.ViewPager>(R.id.vpMineBounty).currentItem)

        // one row a page: refresh starts again at page 1, each load-more appends the next page
        detail as RebateDetailFragment
        // The smart cast above gives access to pageSize. It is set after the first load, so only
        // the refresh and load-mores below use it. With one row a page and two rebates, page 1
        // gives 1 row, page 2 brings it to 2, and page 3 is empty: noMoreData turns true and no
        // row is added.
        detail.pageSize = 1
        val srl = detail.view!!.findViewById<SmartRefreshLayout>(R.id.srlMineBountyRebateDetail)
        refresh(srl)
        // Count 1 shows the refresh replaced the two earlier rows instead of appending to them.
        Backend.waitFor("page 1") { !srl.isRefreshing && detailList.adapter!!.itemCount == 1 }
        loadMore(detailList)
        Backend.waitFor("page 2") { detailList.adapter!!.itemCount == 2 }
        assertEquals("139****9001", text(row(detailList, 1), R.id.tvMyBountyNickname))
        loadMore(detailList)
        Backend.waitFor("empty page 3") { noMoreData(srl) }
        assertEquals(2, detailList.adapter!!.itemCount)
        // Offline, a pull on either tab asks for nothing and stops its spinner at once.
        for (pulled in listOf(srl, users.view!!.findViewById<SmartRefreshLayout>(R.id.srlMineBountyRebateUser))) {
            // Backend.offline wraps the pull; the assertion right after shows the listener stops
            // the spinner itself, without waiting for any reply.
            Backend.offline { refresh(pulled) }
            assertFalse(pulled.isRefreshing)
        }

        // title-bar right button opens the withdrawal records
        bounty.findViewById<View>(R.id.llTitleBarRight).performClick()
        // nextStartedActivity returns the intent the button started, so the records screen is
        // checked without being launched.
        assertEquals(BountyRecordActivity::class.java.name, shadowOf(bounty).nextStartedActivity.component!!.className)
    }

    @Test
    fun b_emptyTabsShowThePlaceholderThatOpensInvite() {
        // the second-level friend has neither rebates nor invited users
        logInAs("01012345678", "friend123", "82")
        val bounty = launch(MyBountyActivity::class.java)
        // The friend's summary reads 0.00; each tab is then expected to hold a single row of view
        // type 1, the placeholder, instead of data rows.
        Backend.waitFor("summary") { bounty.findViewById<TextView>(R.id.tvMineBountyWaitNum).text == "0.00" }
        val (detail, users) = fragmentLists(bounty)
        for ((f, id) in listOf(detail to R.id.rcvMineBountyRebateDetail, users to R.id.rcvMineBountyRebateUser)) {
            val rcv = f.view!!.findViewById<RecyclerView>(id)
            Backend.waitFor("placeholder") { rcv.adapter!!.itemCount == 1 && rcv.adapter!!.getItemViewType(0) == 1 }
            row(rcv, 0).findViewById<View>(R.id.tvMyBountyCheck).performClick()
            // Robolectric's nextStartedActivity removes the intent it returns, so each loop pass
            // sees only the start caused by its own click.
            assertEquals(RecommendActivity::class.java.name, shadowOf(bounty).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun c_withdrawWithAnotherAccountToItsRecordDetail() {
        Backend.logIn()
        // a WeChat account beside the default Alipay one
        GatheringPresenter(BountyJobsTest::class).addPayMethod("演示用户", "0", wechat_no = "wxid_demo88")
        Backend.waitFor("WeChat account") { toast() == "添加成功" }

        val bounty = launch(MyBountyActivity::class.java)
        Backend.waitFor("summary") { bounty.findViewById<TextView>(R.id.tvMineBountyWaitNum).text == "128.50" }
        bounty.findViewById<View>(R.id.tvMyBountyWithdrawMoney).performClick()
        val withdraw = follow(bounty, WithdrawMoneyActivity::class.java)
        // The withdraw screen prints the available amount without the trailing zero that the
        // summary shows (128.5 against 128.50).
        assertEquals("128.5", withdraw.findViewById<TextView>(R.id.tvWithdrawMoneyAbleGet).text.toString())
        Backend.waitFor("default account") { withdraw.findViewById<View>(R.id.rlWithdrawMoneyType).visibility == View.VISIBLE }
        assertEquals("支付宝账号", withdraw.findViewById<TextView>(R.id.tvWithdrawMoneyType).text.toString())
        assertEquals("13800138000", withdraw.findViewById<TextView>(R.id.tvWithdrawMoneyNum).text.toString())

        // choose the WeChat account in the payout list (withdraw mode: a tap picks and closes)
        withdraw.findViewById<View>(R.id.flWithdrawTypeRoot).performClick()
        val pick = follow(withdraw, GatheringActivity::class.java)
        val list = pick.findViewById<RecyclerView>(R.id.rcvGathering)
        // Two account rows plus one position shared by the footers gives 3; row 1 is the WeChat
        // account just added.
        Backend.waitFor("accounts") { list.adapter!!.itemCount == 3 } // 2 rows + the footers
        row(list, 1).findViewById<View>(R.id.rlGatheringItemRoot).performClick()
        assertTrue(pick.isFinishing)
        // The tap finishes the picker; idling the looper delivers its result, so the withdraw
        // screen can show the WeChat label and number.
        ShadowLooper.idleMainLooper()
        assertEquals("微信名称", withdraw.findViewById<TextView>(R.id.tvWithdrawMoneyType).text.toString())
        assertEquals("wxid_demo88", withdraw.findViewById<TextView>(R.id.tvWithdrawMoneyNum).text.toString())

        val input = withdraw.findViewById<TextView>(R.id.edtWithdrawMoneyInput)
        val sure = withdraw.findViewById<View>(R.id.tvWithdrawMoneySure)
        withdraw.findViewById<View>(R.id.tvWithdrawMoneyGetAll).performClick()
        assertEquals("128.5", input.text.toString())
        // Get-all copies the whole 128.5 into the input, which makes the confirm button clickable.
        assertTrue(sure.isClickable)
        // 20 lies between the 10 minimum and the 128.5 limit, so confirm goes through.
        input.text = "20"
        sure.performClick()
        Backend.waitFor("withdrawal") { withdraw.isFinishing }
        // The finished form opens the new record's detail, which shows the amount with two
        // decimals, the WeChat account, an expected-arrival date and the in-progress image.
        val detail = follow(withdraw, BountyDetailActivity::class.java)
        assertEquals("￥ 20.00", detail.findViewById<TextView>(R.id.tvBountyDetailNum).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.tvBountyDetailAccount).text.startsWith("微信"))
        assertTrue(detail.findViewById<TextView>(R.id.tvBountyDetailArriveTime).text.matches(Regex("预计\\d{4}-\\d\\d-\\d\\d前到账")))
        assertEquals(R.mipmap.withdrawing,
            shadowOf(detail.findViewById<ImageView>(R.id.imgBountyDetailProgress).drawable).createdFromResId)
        detail.findViewById<View>(R.id.tvBountyDetailFinish).performClick()
        assertTrue(detail.isFinishing)
        // the bounty screen fetches its summary again
        Backend.waitFor("new balance") { bounty.findViewById<TextView>(R.id.tvMineBountyWaitNum).text == "108.50" }
    }

    @Test
    fun d_recordListPagesRefreshesAndOpensDetail() {
        Backend.logIn()
        val http = OkHttpClient()
        // Ten withdrawals of 10.0 to account 1 are posted with the logged-in token, skipping the
        // screens. Each reply is only closed; the page counts below are what show the posts were
        // stored.
        repeat(10) {
            val form = FormBody.Builder().add("amount", "10.0").add("paymentAccount", "1").add("type", "0").build()
            http.newCall(Request.Builder().url(System.getProperty("baseUrl") + "v1/withdrawal")
                .header("token", AppManager.userBean!!.token!!).post(form).build()).execute().close()
        }
        val records = launch(BountyRecordActivity::class.java)
        val list = records.findViewById<RecyclerView>(R.id.rcvBountyRecordList)
        val srl = records.findViewById<SmartRefreshLayout>(R.id.srlBountyRecord)
        // Page 1 is full at 10 rows, newest first, so the ten 10.00 withdrawals fill it and the
        // seed's older records come on page 2.
        Backend.waitFor("page 1") { list.adapter!!.itemCount == 10 }
        val first = row(list, 0)
        assertEquals("+10.00", text(first, R.id.tvItemBountyRecordAmount))
        assertEquals("赏金提现", text(first, R.id.tvItemBountyRecordType))
        loadMore(list)
        Backend.waitFor("page 2") { list.adapter!!.itemCount > 10 }
        // Kept to show that the empty third page leaves the count unchanged.
        val all = list.adapter!!.itemCount
        // the oldest: the seed's paid-out Alipay withdrawal
        val last = row(list, all - 1)
        assertEquals("+50.00", text(last, R.id.tvItemBountyRecordAmount))
        last.performClick()
        val detail = follow(records, BountyDetailActivity::class.java)
        assertEquals("￥ 50.00", detail.findViewById<TextView>(R.id.tvBountyDetailNum).text.toString())
        assertEquals(R.mipmap.withdraw_finish,
            shadowOf(detail.findViewById<ImageView>(R.id.imgBountyDetailProgress).drawable).createdFromResId)
        detail.findViewById<View>(R.id.rlTitleBarBack).performClick()
        assertTrue(detail.isFinishing)

        loadMore(list)
        Backend.waitFor("empty page") { noMoreData(srl) }
        assertEquals(all, list.adapter!!.itemCount)
        refresh(srl)
        // Refresh drops back to page 1, so the count goes from all back to 10.
        Backend.waitFor("refreshed") { !srl.isRefreshing && list.adapter!!.itemCount == 10 }
        Backend.offline { refresh(srl) }
        assertFalse(srl.isRefreshing)
    }

    @Test
    fun rules_withdrawInputChecksInOrder() {
        // a member with no payout account: the no-account row stays and confirm asks for one
        logInAs("01012345678", "friend123", "82")
        // ableNum 50.0 sets the upper bound for the amount; the friend has no default account, so
        // the screen toasts for one as soon as it loads.
        val withdraw = launch(WithdrawMoneyActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WithdrawMoneyActivity::class.java).putExtra("ableNum", 50.0))
        Backend.waitFor("no default account") { toast() == "请先设置默认收款方式" }
        assertEquals(View.VISIBLE, withdraw.findViewById<View>(R.id.rlWithdrawMoneyNoType).visibility)
        val input = withdraw.findViewById<TextView>(R.id.edtWithdrawMoneyInput)
        val sure = withdraw.findViewById<View>(R.id.tvWithdrawMoneySure)
        val warn = withdraw.findViewById<View>(R.id.tvWithdrawMoneyHintWarn)

        // The toast is reset before each click, so the returned text comes from this confirm only.
        // performClick runs the listener even while the button is not clickable, which lets the
        // later checks be reached.
        fun confirm(amount: String): String? {
            input.text = amount
            ShadowToast.reset()
            sure.performClick()
            return toast()
        }
        // The checks run in this order: network first (offline, even a valid 20 fails with the
        // network message), then empty input, format, the 10 minimum, the ableNum maximum, and
        // last the payout account.
        assertEquals(withdraw.getString(R.string.net_error), Backend.offline { confirm("20") })
        assertEquals("请输入提现金额!", confirm(""))
        assertEquals("您的输入格式不正确!", confirm("1.2."))
        assertEquals("最小提现金额为10元!", confirm("9.99"))
        assertEquals("超出提现金额范围!", confirm("60"))
        // Going over 50 shows the warning line and disables the button.
        assertEquals(View.VISIBLE, warn.visibility)
        assertFalse(sure.isClickable)
        assertEquals("请选择收款方式!", confirm("10"))
        // 10 lies inside 10..50, so the warning clears and only the missing account stops the
        // withdrawal.
        assertEquals(View.GONE, warn.visibility)
        assertFalse(sure.isClickable)

        // a harmless slip: a third decimal is cut off with a hint
        input.text = "12.345"
        assertEquals("12.34", input.text.toString())
        assertEquals("小数点后最多有两位小数!", toast())
    }
}
