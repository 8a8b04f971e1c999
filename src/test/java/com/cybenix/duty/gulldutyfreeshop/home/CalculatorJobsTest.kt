/*
 * Drives the rebate calculator against the test backend: the normal (SG) and cash (MG) tabs, the
 * brand and shop picker they open for a result, the price checks and their toasts, and the
 * formatting of result rows. The choose helper replays the activity-result round trip by hand: it
 * takes the picker intent the tab started, launches the picker with it, taps a row, and hands the
 * picker's result code and intent back to the calculator. Counts and amounts come from the
 * backend's seed data, which each test class gets fresh.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.cybenix.duty.baseutils.extension.toDoubleTo2Digits
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rebate calculator (two modes, brand and shop pickers, price input rules, results). */
class CalculatorJobsTest : JobTest() {
    /** Taps [chooser] in the tab, picks the row titled [title] on the list it opens (after [keyword], if any) and returns the choice. */
    private fun choose(calculator: CalculatorActivity, tab: View, chooser: Int, size: Int, title: String, keyword: String? = null) {
        // The tap is expected to start the picker for a result; its request intent is kept so the
        // reply goes back to the same request.
        tab.findViewById<View>(chooser).performClick()
        val request = shadowOf(calculator).nextStartedActivityForResult
        val search = launch(CalculatorSearchActivity::class.java, request.intent)
        val list = search.findViewById<RecyclerView>(R.id.rcvCalculatorChoose)
        // Waits for the whole list to load; size is the seed count, for example 4 brands.
        Backend.waitFor("the choice list") { list.adapter!!.itemCount == size }
        var count = size
        if (keyword != null) {
            val input = search.findViewById<EditText>(R.id.edtCalculatorChoose)
            input.setText(keyword)
            // An Enter key-down on the field starts the search here; the wait then expects exactly
            // one match.
            input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            Backend.waitFor("the search") { list.adapter!!.itemCount == 1 }
            count = 1
        }
        // Finds the row by its visible title among the first count rows, scrolling each into view,
        // so the test does not depend on row order.
        val position = (0 until count).first { text(row(list, it), R.id.tvItemCalculatorSearchListName) == title }
        row(list, position).performClick()
        // Picking a row must finish the picker; its result is then delivered to the calculator as
        // the system would deliver it on return.
        assertEquals(true, search.isFinishing)
        shadowOf(calculator).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
    }

    /**
     * fragmentList index 0 is the normal tab and 1 the cash tab; the fragment's view must already
     * exist.
     */
    private fun tab(calculator: CalculatorActivity, index: Int): View = calculator.fragmentList[index].view!!

    @Test
    fun normalModeChoosesBrandAndShopFromSearchableListsAndShowsRebates() {
        val calculator = launch(CalculatorActivity::class.java)
        val sg = tab(calculator, 0)
        // Normal mode hides the discount row and asks for the discounted price instead.
        assertEquals(View.GONE, sg.findViewById<View>(R.id.llCalculatorProductDiscountPriceRoot).visibility)
        assertEquals("购买时折后金额", sg.findViewById<EditText>(R.id.edtCalculatorPrice).hint)

        // Brands: all four; a search for "Bor" leaves Boreal. The shop then defaults to every shop.
        choose(calculator, sg, R.id.tvCalculatorChooseBrand, 4, "Boreal 香水", keyword = "Bor")
        assertEquals("Boreal 香水", text(sg, R.id.tvCalculatorChooseBrand))
        assertEquals("全部免税店", text(sg, R.id.tvCalculatorChooseShop))
        // Worked figures at 6%: 200 × 0.06 = 12.00 rebate, and 200 − 12 = 188.00 in the price
        // cell.
        sg.findViewById<EditText>(R.id.edtCalculatorPrice).setText("200")
        sg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        val results = sg.findViewById<RecyclerView>(R.id.rcvCalculatorResult)
        // With the shop left at every shop, two result rows are expected.
        Backend.waitFor("the rebates at every shop") { results.adapter!!.itemCount == 2 }
        assertEquals("6%", text(row(results, 0), R.id.tvItemCalculatorResultRate))
        assertEquals("USD12.00", text(row(results, 0), R.id.tvItemCalculatorResultDiscountPrice))
        assertEquals("USD188.00", text(row(results, 0), R.id.tvItemCalculatorResultPrice))

        // Shops carrying Boreal: "all shops" first (no rate), then shops 1 and 3; pick shop 3.
        choose(calculator, sg, R.id.tvCalculatorChooseShop, 3, "首尔市内免税店")
        assertEquals("首尔市内免税店", text(sg, R.id.tvCalculatorChooseShop))
        sg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        // A single shop gives one row; 10.00 on a price of 200 means a 5% rate at that shop.
        Backend.waitFor("the rebate at shop 3") { results.adapter!!.itemCount == 1 }
        assertEquals("首尔市内免税店", text(row(results, 0), R.id.tvItemCalculatorResultName))
        assertEquals("USD10.00", text(row(results, 0), R.id.tvItemCalculatorResultDiscountPrice))
    }

    @Test
    fun cashModeChecksTheDiscountAgainstThePriceAndComputes() {
        val calculator = launch(CalculatorActivity::class.java)
        val mg = tab(calculator, 1)
        // Cash mode shows the discount row and titles the price field as the original price.
        assertEquals(View.VISIBLE, mg.findViewById<View>(R.id.llCalculatorProductDiscountPriceRoot).visibility)
        assertEquals("商品原价", text(mg, R.id.tvCalculatorRealPriceTitle))
        // The USD labels show while a field has focus, and after it only while it holds a price.
        calculator.findViewById<ViewPager>(R.id.vpCalculator).currentItem = 1
        mg.findViewById<View>(R.id.edtCalculatorPrice).requestFocus()
        assertEquals(View.VISIBLE, mg.findViewById<View>(R.id.tvCalculatorUSD1).visibility)
        mg.findViewById<View>(R.id.edtCalculatorDiscountPrice).requestFocus()
        assertEquals(View.GONE, mg.findViewById<View>(R.id.tvCalculatorUSD1).visibility)
        assertEquals(View.VISIBLE, mg.findViewById<View>(R.id.tvCalculatorUSD2).visibility)
        choose(calculator, mg, R.id.tvCalculatorChooseBrand, 4, "Dune 箱包")
        // Dune has a cash rebate only at shop 3: 15% of 1000 less the 50 discount.
        mg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        // The price is checked before the discount, so an empty price gives the first warning.
        assertEquals("请输入商品原价", toast())
        mg.findViewById<EditText>(R.id.edtCalculatorPrice).setText("1000")
        // A discount of 1000.5 against a price of 1000 is refused with a toast.
        mg.findViewById<EditText>(R.id.edtCalculatorDiscountPrice).setText("1000.5")
        mg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        assertEquals("折扣金额不能大于商品原价", toast())
        mg.findViewById<EditText>(R.id.edtCalculatorDiscountPrice).setText("50")
        mg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        val results = mg.findViewById<RecyclerView>(R.id.rcvCalculatorResult)
        Backend.waitFor("the cash rebate") { results.adapter!!.itemCount == 1 }
        assertEquals("15%", text(row(results, 0), R.id.tvItemCalculatorResultRate))
        assertEquals("USD100.00", text(row(results, 0), R.id.tvItemCalculatorResultDiscountPrice))
        // The normal tab keeps no result of the cash one.
        assertEquals(0, tab(calculator, 0).findViewById<RecyclerView>(R.id.rcvCalculatorResult).adapter!!.itemCount)
    }

    @Test
    fun calculatingWithNothingChosenOnlyWarnsAndPricesKeepTwoDecimals() {
        val calculator = launch(CalculatorActivity::class.java)
        val sg = tab(calculator, 0)
        // With no brand chosen, the warning is about the category and the results stay empty.
        sg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        assertEquals("请选择品类", toast())
        assertEquals(0, sg.findViewById<RecyclerView>(R.id.rcvCalculatorResult).adapter!!.itemCount)
        choose(calculator, sg, R.id.tvCalculatorChooseBrand, 4, "Aurora 美妆")
        sg.findViewById<View>(R.id.tvCalculatorGo).performClick()
        // With a brand set but no price, the price rule is the next to fail.
        assertEquals("请输入折后金额", toast())

        // A third decimal is cut off with a warning; two are kept.
        val price = sg.findViewById<EditText>(R.id.edtCalculatorPrice)
        // Setting the text runs the field's watcher at once, so the trimmed value and the toast
        // can be read straight after.
        price.setText("12.345")
        assertEquals("12.34", price.text.toString())
        assertEquals("小数点后最多有两位小数!", toast())
        price.setText("12.3")
        // One decimal is left as typed.
        assertEquals("12.3", price.text.toString())
    }

    @Test
    fun pickerSearchesOnTheKeyboardActionAndAKeywordMatchingNothingEmptiesTheList() {
        // Each pair's type is also its expected match count: type 1 (brands) expects 1 row for
        // Bor, type 2 (shops) expects 2 rows for 济州.
        for ((type, keyword) in listOf("1" to "Bor", "2" to "济州")) {
            // With both ids and the mode given as "0", each list is expected to load 4 rows before
            // any search.
            val search = launch(CalculatorSearchActivity::class.java, Intent().putExtra("type", type)
                .putExtra("shopId", "0").putExtra("brandId", "0").putExtra("cashback_mode", "0"))
            val list = search.findViewById<RecyclerView>(R.id.rcvCalculatorChoose)
            Backend.waitFor("the choice list") { list.adapter!!.itemCount == 4 }
            val input = search.findViewById<EditText>(R.id.edtCalculatorChoose)
            input.setText(keyword)
            // Unlike choose, this path fires the keyboard's search action instead of an Enter key.
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // brands: Boreal alone; shops: "all shops" and Jeju
            Backend.waitFor("the search for $keyword") { list.adapter!!.itemCount == type.toInt() }
            input.setText("zzz")
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // A keyword with no match must empty the list, not leave the earlier rows.
            Backend.waitFor("no match") { list.adapter!!.itemCount == 0 }
        }
    }

    @Test
    fun tabsKeepTheirModeAndTakePicksAfterTheScreenIsRecreated() {
        launch(CalculatorActivity::class.java)
        // recreate() rebuilds the activity as a configuration change would; the cast fails unless
        // a CalculatorActivity comes back.
        val calculator = controllers.last().recreate().get() as CalculatorActivity
        val sg = tab(calculator, 0)
        // After recreation the normal tab must still be in normal mode, with the discount row
        // hidden.
        assertEquals(View.GONE, sg.findViewById<View>(R.id.llCalculatorProductDiscountPriceRoot).visibility)
        // A pick made after recreation must reach the new fragment's view.
        choose(calculator, sg, R.id.tvCalculatorChooseBrand, 4, "Aurora 美妆")
        assertEquals("Aurora 美妆", text(sg, R.id.tvCalculatorChooseBrand))
    }

    @Test
    fun aResultRowWithoutAmountsShowsDashes() {
        // No request is made here; the row is put straight into the adapter.
        val results = tab(launch(CalculatorActivity::class.java), 0).findViewById<RecyclerView>(R.id.rcvCalculatorResult)
        val adapter = results.adapter as CalculatorResultAdapter
        // With amount_discovery empty, both amount cells are expected to show a dash.
        adapter.data += CalculatorResultBean().apply { dutyfree_title = "仁川机场免税店"; rebate = "6"; amount_discovery = "" }
        adapter.notifyDataSetChanged()
        val row = row(results, 0)
        assertEquals("-", text(row, R.id.tvItemCalculatorResultDiscountPrice))
        assertEquals("-", text(row, R.id.tvItemCalculatorResultPrice))
    }

    @Test
    fun amountsAreFormattedToAtMostTwoDecimals() {
        // Rounds to two decimals (1234.567 gives 1234.57) and drops trailing zeros (3.0 gives 3,
        // 128.50 gives 128.5).
        assertEquals("1234.57", "1234.567".toDoubleTo2Digits())
        assertEquals("3", "3.0".toDoubleTo2Digits())
        assertEquals("128.5", "128.50".toDoubleTo2Digits())
        // Text that is not a number, and the empty string, give an empty result and do not throw.
        assertEquals("", "12a".toDoubleTo2Digits())
        assertEquals("", "".toDoubleTo2Digits())
    }
}
