/*
 * Checks the mine tab of MainActivity and the invite screen it leads to. mineTab selects the tab,
 * runs the main looper so the page is built, and returns the view of pager page 3. opened then
 * taps views on that page and reads which activity each tap started. One test simulates a cold
 * start with a stored token and another a logged-out tab. The invite tests cover the code, the
 * reward rates, sharing, copying and the title-bar swap on scrolling. Server-backed values are
 * awaited with Backend.waitFor.
 */
package com.cybenix.duty.gulldutyfreeshop.mine

import android.content.ClipboardManager
import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.bounty.MyBountyActivity
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.GatheringActivity
import com.cybenix.duty.gulldutyfreeshop.mine.message.MessageActivity
import com.cybenix.duty.gulldutyfreeshop.mine.order.MyOrderActivity
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.mine.setting.MySettingActivity
import com.dutyfree.xiaoneng.CustomService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The mine tab (auto log-in, header, navigation) and invite friends, with their rules. */
class MineTabJobsTest : JobTest() {
    private fun mineTab(main: MainActivity): View {
        main.findViewById<RadioButton>(R.id.rbMainMine).performClick()
        // Idling the main looper runs the queued tab switch, so the page's view exists before it
        // is read.
        ShadowLooper.idleMainLooper()
        return main.pagerAdapter.getItem(3).view!!
    }

    /** Taps each view and names the screen it starts. */
    private fun opened(main: MainActivity, root: View, vararg ids: Int) = ids.map {
        root.findViewById<View>(it).performClick()
        // nextStartedActivity removes the intent it returns. Each tap therefore yields its own
        // entry, or null when the tap started nothing.
        shadowOf(main).nextStartedActivity?.component?.className
    }

    @Test
    fun storedTokenLogsInAtStartFillsTheHeaderAndOpensEverySubScreen() {
        // A previous session left id and token in SPUtils; the app starts with nobody in memory.
        Backend.logIn()
        // Clearing the in-memory member and isLogin2User leaves only the stored id and token. The
        // tab must then log in with them and fetch the member info itself.
        AppManager.userBean = null
        AppManager.isLogin2User = false

        val main = launch(MainActivity::class.java)
        val mine = mineTab(main)
        val name = mine.findViewById<TextView>(R.id.tvMinePhoneNum)
        Backend.waitFor("the member info") { name.text.toString() == "演示用户" }
        assertTrue(AppManager.isLogin())
        assertEquals(View.VISIBLE, name.visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tvMineLogin).visibility)
        // The member's name also reaches CustomService's user name.
        assertEquals("演示用户", CustomService.getInstance().userName)

        // The expected list lines up with the ids one to one. The settings row, the avatar and the
        // name all open MySettingActivity.
        assertEquals(
            listOf(GatheringActivity::class, MyOrderActivity::class, MyBountyActivity::class, MessageActivity::class,
                MySettingActivity::class, MySettingActivity::class, MySettingActivity::class, RecommendActivity::class)
                .map { it.java.name },
            opened(main, mine, R.id.rlMineGathering, R.id.rlMineMyOrder, R.id.rlMineMyBounty, R.id.rlMineMessage,
                R.id.rlMineSetting, R.id.imgMinePhoto, R.id.tvMinePhoneNum, R.id.rlMineRecommend)
        )
    }

    @Test
    fun loggedOutMineTabSendsGatedEntriesToLogIn() {
        val main = launch(MainActivity::class.java)
        val mine = mineTab(main)
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.tvMineLogin).visibility)
        assertEquals(View.GONE, mine.findViewById<View>(R.id.tvMinePhoneNum).visibility)

        mine.findViewById<View>(R.id.rlMineMyOrder).performClick()
        val login = shadowOf(main).nextStartedActivity
        // A gated entry such as My Order starts LoginActivity with viewType LOGIN instead of its
        // own screen.
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(LoginActivity.ViewType.LOGIN, login.getSerializableExtra("viewType"))
        // Messages are open to everyone; the log-in label opens the log-in screen.
        assertEquals(listOf(MessageActivity::class.java.name, LoginActivity::class.java.name),
            opened(main, mine, R.id.rlMineMessage, R.id.tvMineLogin))
    }

    @Test
    fun inviteScreenShowsCodeAndRatesSharesAndCopies() {
        Backend.logIn()
        val main = launch(MainActivity::class.java)
        val mine = mineTab(main)
        mine.findViewById<View>(R.id.rlMineRecommend).performClick()
        // The invite screen is launched with the exact intent the tab started, so it gets the same
        // extras.
        val recommend = launch(RecommendActivity::class.java, shadowOf(main).nextStartedActivity)

        // The code is on screen at once, while the reward rates come from the server and are
        // awaited.
        assertEquals("DEMO01", recommend.findViewById<TextView>(R.id.tvInviteCode).text.toString())
        val first = recommend.findViewById<TextView>(R.id.tvRecommendFirstRate)
        Backend.waitFor("the reward rates") { first.text.endsWith("5%") }
        assertEquals("一级用户购物后返佣奖励为 用户购物成功后返现金额的5%", first.text.toString())
        assertEquals("二级用户购物后返佣奖励为 用户购物成功后返现金额的3%",
            recommend.findViewById<TextView>(R.id.tvRecommendSecondRate).text.toString())

        // WeChat can't be reached here: the share stand-in answers both shares with an error.
        recommend.findViewById<View>(R.id.tvMyRecommendWxFriend).performClick()
        recommend.findViewById<View>(R.id.tvMyRecommendWxGroup).performClick()
        // Each failed share is logged under tag_dev_share, so the two taps give two entries.
        assertEquals(listOf("分享失败", "分享失败"), ShadowLog.getLogsForTag("tag_dev_share").map { it.msg })

        val clipboard = recommend.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        recommend.findViewById<View>(R.id.tvMyRecommendCopyLink).performClick()
        assertEquals("链接已成功复制到剪切板！", toast())
        // The copied link is the server url followed by share?invite_code= and the member's code.
        assertEquals(Backend.server!!.url + "share?invite_code=DEMO01", clipboard.primaryClip!!.getItemAt(0).text.toString())
        recommend.findViewById<View>(R.id.tvInviteCodeCopy).performClick()
        assertEquals("邀请码已成功复制到剪切板！", toast())
        assertEquals("DEMO01", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "+land") // a short window, so the page scrolls past 10dp
    fun inviteTitleBarsSwapOnceScrolledPastTenDp() {
        Backend.logIn()
        val recommend = launch(RecommendActivity::class.java)
        val plain = recommend.findViewById<View>(R.id.tbMineRecommend)
        val black = recommend.findViewById<View>(R.id.tbMineRecommendBlack)
        val scroll = recommend.findViewById<NestedScrollView>(R.id.scvMineRecommend)
        // bars scrolls to y and asserts the page really reached y, which needs the short landscape
        // window. It then returns the plain and black bars' visibilities.
        fun bars(y: Int): List<Int> {
            scroll.scrollTo(0, y)
            assertEquals(y, scroll.scrollY)
            return listOf(plain.visibility, black.visibility)
        }
        // offDis is the screen's swap threshold. At exactly offDis the plain bar still shows, so
        // the swap needs a scroll strictly past it. The sequence goes over, back to it, over again
        // and back to the top, so it checks both directions.
        val limit = recommend.offDis
        assertEquals(listOf(View.GONE, View.VISIBLE), bars(limit + 1))
        assertEquals(listOf(View.VISIBLE, View.GONE), bars(limit))
        assertEquals(listOf(View.GONE, View.VISIBLE), bars(limit + 5))
        assertEquals(listOf(View.VISIBLE, View.GONE), bars(0))
    }
}
