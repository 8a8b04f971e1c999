/*
 * Exercises the payout-account screens under Robolectric against the server that Backend starts
 * once for the class. It covers the account list with its two footers, the bank card, Alipay and
 * WeChat add and edit forms, setting a default, unbinding from the edit screen or by swiping a
 * row, and the bank card number rules. Activities get their own controllers, which are kept in
 * opened so reset can tear them down before and after each test, along with the logged-in user.
 * Tests run in name order because b_ and c_ expect the accounts added earlier; rules_ sorts last.
 * Helpers read toasts and dialog texts by walking view trees.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.cybenix.duty.baseutils.extension.checkBankCard
import com.cybenix.duty.baseutils.extension.getBankCardCheckCode
import com.cybenix.duty.baseutils.utils.BankInfoBean
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.message.Ui
import com.daimajia.swipe.SwipeLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Payout accounts (list, add bank card / Alipay / WeChat, set default, unbind, help) and the card rules. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the jobs build on the accounts added before
class GatheringJobsTest {
    /**
     * Backend starts once before the first test and stops after the last, so accounts added by one
     * test are still there for the next.
     */
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { Backend.start() }
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
        /**
         * Its first 12 digits alone leave the issuer fields on their placeholders in a_, and
         * changing its last digit makes the rules_ checks fail.
         */
        const val CARD = "6222021234567890128" // ICBC debit prefix, valid check digit
    }

    /**
     * Every controller built by open, in build order; reset walks them newest first.
     */
    private val opened = ArrayList<ActivityController<*>>()
    private val app = RuntimeEnvironment.getApplication()

    // A log-in left by another test class names a token of its server: every test logs in afresh.
    @Before @After
    fun reset() {
        // Each teardown is wrapped in runCatching, so a controller that cannot go through pause,
        // stop and destroy neither stops the others nor fails the test.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        AppManager.userBean = null
        AppManager.isLogin2User = false
    }

    /**
     * The controller is recorded before setup, which takes the activity through create, start and
     * resume so its views exist when it is returned.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    private fun <T : Activity> openNext(from: Activity, cls: Class<T>): T {
        // Idling first lets a start posted by the click happen; after the class name is checked,
        // the recorded intent is launched as is, so its extras reach the next screen.
        ShadowLooper.idleMainLooper()
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return open(cls, next)
    }

    /**
     * Searches depth-first, each parent before its children, and returns the first view the
     * predicate accepts. Returns null for a null root or when nothing matches. Because the
     * predicate sees every visited view, it can also collect as it goes.
     */
    private fun find(v: View?, match: (View) -> Boolean): View? = when {
        v == null -> null
        match(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), match) }
        else -> null
    }

    private fun toast(): String? {
        ShadowLooper.idleMainLooper()
        // A plain toast gives its text directly; when that text is null or empty, the first
        // TextView inside the toast's own view is read instead.
        ShadowToast.getTextOfLatestToast()?.takeIf { it.isNotEmpty() }?.let { return it }
        return (find(ShadowToast.getLatestToast()?.view) { it is TextView } as TextView?)?.text?.toString()
    }

    private fun dialogTexts(d: Dialog) = ArrayList<String>().also { l ->
        find(d.window!!.decorView) { if (it is TextView && it.visibility == View.VISIBLE) l += it.text.toString(); false }
    }

    private fun openList(): GatheringActivity {
        // as the mine tab's "payout accounts" entry does
        val list = open(GatheringActivity::class.java, Intent(app, GatheringActivity::class.java))
        // -1 waits only for the reply, without a row count.
        waitRows(list, -1)
        return list
    }

    private fun rcv(list: GatheringActivity) = list.findViewById<RecyclerView>(R.id.rcvGathering)

    /** Waits for the list reply, or for [n] account rows (the footers share one more). */
    private fun waitRows(list: GatheringActivity, n: Int) = Backend.waitFor("account list") {
        // The reply is taken as arrived once the two footers disagree on showing the bank entry.
        // With n ≥ 0 the adapter must also hold n account rows plus one footer position, so n = 2
        // means itemCount 3.
        list.firstFootViewGathering.findViewById<View>(R.id.tvGatheringFootBank).visibility !=
                list.footViewGathering.findViewById<View>(R.id.tvGatheringFootBank).visibility &&
                (n < 0 || rcv(list).adapter!!.itemCount == n + 1)
    }

    private fun row(list: GatheringActivity, i: Int): View {
        ShadowLooper.idleMainLooper()
        // Only laid-out rows have a view holder; !! fails the test for a position that is not
        // bound.
        return rcv(list).findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * A row's type, name and number columns, in that order.
     */
    private fun rowText(list: GatheringActivity, i: Int) = listOf(R.id.tvGatheringItemType, R.id.tvGatheringItemName,
        R.id.tvGatheringItemNum).map { row(list, i).findViewById<TextView>(it).text.toString() }

    private fun isDefault(list: GatheringActivity, i: Int) =
        row(list, i).findViewById<View>(R.id.tvGatheringItemDefault).visibility == View.VISIBLE

    /**
     * setText fires the field's TextWatchers, so the form reacts as it would to typing; the issuer
     * lookup in a_ relies on this.
     */
    private fun type(a: Activity, id: Int, s: String) = a.findViewById<TextView>(id).setText(s)

    @Test
    fun a_addBankCardFromTheListFillsBankAndType() {
        Backend.logIn()
        val list = openList()
        // Before any card is added, the seed's Alipay account is the only row and the default.
        assertEquals(listOf("支付宝账号", "演示用户", "13800138000"), rowText(list, 0))
        assertTrue(isDefault(list, 0))
        // Offline, a pull asks for nothing and stops the spinner at once.
        val srl = list.findViewById<SmartRefreshLayout>(R.id.srlGathering)
        srl.isRefreshing = true
        Backend.offline { Ui.pullDown(srl) }
        // The spinner set by hand must be cleared by the list's own listener, since the offline
        // pull gets no reply.
        assertFalse(srl.isRefreshing)
        // bank and WeChat not bound yet: the first-time footer offers them, the other offers Alipay
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(R.id.tvGatheringFootBank, R.id.tvGatheringFootWechat,
            R.id.tvGatheringFootAlipay).map { list.firstFootViewGathering.findViewById<View>(it).visibility })

        list.firstFootViewGathering.findViewById<View>(R.id.tvGatheringFootBank).performClick()
        val add = openNext(list, AddBankActivity::class.java)
        val belong = add.findViewById<TextView>(R.id.tvAddBankBelong)
        val cardType = add.findViewById<TextView>(R.id.tvAddBankType)
        type(add, R.id.edtAddBankHoldCard, "张三")
        // Twelve digits are too few for a lookup, so issuer and card type keep their placeholder
        // texts; the full number fills them.
        type(add, R.id.edtAddBankNum, CARD.take(12))
        assertEquals(listOf("发卡银行", "发卡类型"), listOf(belong.text.toString(), cardType.text.toString()))
        type(add, R.id.edtAddBankNum, CARD)
        assertEquals(listOf("中国工商银行", "储蓄卡"), listOf(belong.text.toString(), cardType.text.toString()))

        // help dialogs: title and text, no cancel button
        add.findViewById<View>(R.id.imgAddBankHoldCard).performClick()
        val help = ShadowDialog.getLatestDialog()
        // A help dialog lists only title, message and one acknowledge button.
        assertEquals(listOf("持卡人说明", add.getString(R.string.hold_card_person_hint), "我知道了"), dialogTexts(help))
        help.dismiss()
        add.findViewById<View>(R.id.imgAddBankCardType).performClick()
        assertEquals("卡类型说明", dialogTexts(ShadowDialog.getLatestDialog())[0])
        ShadowDialog.getLatestDialog().dismiss()

        // Checking the switch makes the new card the default, so after the add the badge moves
        // from row 0 to the card in row 1.
        add.findViewById<CompoundButton>(R.id.swAddBank).isChecked = true
        add.findViewById<View>(R.id.btAddBankFinish).performClick()
        Backend.waitFor("bank card added") { add.isFinishing }
        assertEquals("添加成功", toast())
        waitRows(list, 2)
        assertEquals(listOf("中国工商银行", "张三", "**** **** **** 0128"), rowText(list, 1))
        assertTrue(isDefault(list, 1))
        assertFalse(isDefault(list, 0))
    }

    @Test
    fun b_addWeChatAndAnotherAlipay() {
        Backend.logIn()
        val list = openList()
        list.firstFootViewGathering.findViewById<View>(R.id.tvGatheringFootWechat).performClick()
        val wx = openNext(list, AddWXActivity::class.java)
        type(wx, R.id.edtAddWXName, "演示用户")
        type(wx, R.id.edtAddWXNum, "wxid_demo88")
        wx.findViewById<View>(R.id.btAddWXFinish).performClick()
        Backend.waitFor("WeChat added") { wx.isFinishing }
        // The WeChat row lands at index 2, after the Alipay and bank rows; the second Alipay
        // account later shows at index 1.
        waitRows(list, 3)
        assertEquals(listOf("微信名称", "演示用户", "wxid_demo88"), rowText(list, 2))

        list.footViewGathering.findViewById<View>(R.id.tvGatheringFootAlipay).performClick()
        val pay = openNext(list, AddPayActivity::class.java)
        type(pay, R.id.edtAddPayName, "张三")
        type(pay, R.id.edtAddPayNum, "zhangsan@example.com")
        pay.findViewById<View>(R.id.btAddPayFinish).performClick()
        Backend.waitFor("Alipay added") { pay.isFinishing }
        waitRows(list, 4)
        assertEquals(listOf("支付宝账号", "张三", "zhangsan@example.com"), rowText(list, 1))
    }

    @Test
    fun c_setDefaultAndUnbindFromEditScreenAndBySwipe() {
        Backend.logIn()
        val list = openList()
        // Account rows only: the adapter's count less the one footer position.
        val rows = rcv(list).adapter!!.itemCount - 1
        // the seed's Alipay account: edit screen, make it the default again
        row(list, 0).findViewById<View>(R.id.rlGatheringItemRoot).performClick()
        val pay = openNext(list, AddPayActivity::class.java)
        assertEquals("13800138000", pay.findViewById<TextView>(R.id.edtAddPayNum).text.toString())
        // On the edit screen the account number cannot take focus; only the default switch is
        // changed.
        assertFalse(pay.findViewById<View>(R.id.edtAddPayNum).isFocusable)
        pay.findViewById<CompoundButton>(R.id.swAddPay).isChecked = true
        pay.findViewById<View>(R.id.btAddPayFinish).performClick()
        Backend.waitFor("default set") { pay.isFinishing }
        assertEquals("修改成功", toast())
        waitRows(list, rows)
        Backend.waitFor("default badge") { isDefault(list, 0) }

        // a bank card: only the default can change; unbind from its edit screen
        val bankAt = (0 until rows).first { rowText(list, it)[0] == "中国工商银行" }
        row(list, bankAt).findViewById<View>(R.id.rlGatheringItemRoot).performClick()
        val bank = openNext(list, AddBankActivity::class.java)
        assertEquals(CARD, bank.findViewById<TextView>(R.id.edtAddBankNum).text.toString())
        assertEquals("中国工商银行", bank.findViewById<TextView>(R.id.tvAddBankBelong).text.toString())
        // The switch is off because the default moved back to Alipay just above.
        assertFalse(bank.findViewById<CompoundButton>(R.id.swAddBank).isChecked)
        // Tapping the card number only toasts that the default is all that can change.
        bank.findViewById<View>(R.id.edtAddBankNum).performClick()
        assertEquals(bank.getString(R.string.only_set_default), toast())
        bank.findViewById<View>(R.id.tvAddBankUnbind).performClick()
        Backend.waitFor("bank card unbound") { bank.isFinishing }
        assertEquals("删除成功", toast())
        waitRows(list, rows - 1)

        // swipe the last row open and unbind it after confirming
        val last = row(list, rows - 2)
        (last as SwipeLayout).open()
        last.findViewById<View>(R.id.rlGatheringItemBottom).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(listOf("提示信息", "是否解除绑定？", "取消", "确定"), dialogTexts(confirm))
        // The confirm button is found by its text; the list then shrinks to rows − 2.
        find(confirm.window!!.decorView) { it is TextView && it.text == "确定" }!!.performClick()
        waitRows(list, rows - 2)
    }

    @Test
    fun rules_bankCardChecksInOrderAndIssuerLookup() {
        // Luhn: 15 to 19 digits, the last one the check digit of the others
        assertEquals('3', app.getBankCardCheckCode("7992739871"))
        assertEquals('N', app.getBankCardCheckCode("79927a9871"))
        assertTrue(app.checkBankCard(CARD))
        assertTrue(app.checkBankCard("6225751234567893"))
        // Changing the last digit breaks the check. 79927398713 passes Luhn but has 11 digits, and
        // CARD plus one digit has 20, both outside 15 to 19.
        assertFalse(app.checkBankCard(CARD.dropLast(1) + "9"))
        assertFalse(app.checkBankCard("79927398713")) // valid digit, too short
        assertFalse(app.checkBankCard(CARD + "0"))
        // A known prefix names both bank and card type; an unknown one falls back to the
        // unknown-bank and unknown-type labels.
        assertEquals("招商银行" to "信用卡", BankInfoBean("6225751234567893").let { it.bankName to it.cardType })
        assertEquals("未知银行" to "未知卡类型", BankInfoBean("9999991234567890124").let { it.bankName to it.cardType })

        Backend.logIn()
        val add = open(AddBankActivity::class.java, Intent(app, AddBankActivity::class.java))
        // The toast is reset before each click, so only this attempt's message is returned.
        fun finish(): String? {
            ShadowToast.reset()
            add.findViewById<View>(R.id.btAddBankFinish).performClick()
            return toast()
        }
        // Tapping the issuer field only shows a hint to type the card number.
        add.findViewById<View>(R.id.tvAddBankBelong).performClick()
        assertEquals(add.getString(R.string.click_bank_no_hint), toast())
        type(add, R.id.edtAddBankNum, CARD)
        // The form checks the holder first, then an empty number, then the number's format.
        assertEquals("请填写持卡人", finish())
        type(add, R.id.edtAddBankHoldCard, "张三")
        type(add, R.id.edtAddBankNum, "")
        assertEquals("请填写银行卡号", finish())
        // a harmless slip: a mistyped digit is refused and the form stays open
        type(add, R.id.edtAddBankNum, CARD.dropLast(1) + "9")
        assertEquals("请填写正确格式的银行卡号", finish())
        assertFalse(add.isFinishing)
    }
}
