/*
 * Binds calculator result rows in a multi-type list whose item types come from each
 * CalculatorResultBean's type. Each result row shows a title, a rate with a percent sign, and two
 * prices. A price is prefixed with "USD" and styled only when it parses as a number above zero;
 * otherwise the row shows a dash. Type 1 items use a placeholder layout that this adapter does not
 * fill.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * The context parameter is not stored or used here; the list is handed to the base adapter, which
 * keeps and renders it.
 */
class CalculatorResultAdapter(context: Context, dataList: ArrayList<CalculatorResultBean>) : BaseMultiItemQuickAdapter<CalculatorResultBean, BaseViewHolder>(dataList) {
    init {
        // 0: result row, 1: empty placeholder
        addItemType(0, R.layout.item_calculator_result_layout)
        addItemType(1, R.layout.empty_calculator_result_layout)
    }

    /**
     * The branch comes from getItemType, so a bean built with type 1 never reaches the
     * text-binding code.
     */
    override fun convert(helper: BaseViewHolder?, item: CalculatorResultBean?) {
        when (item?.getItemType()) {
            0 -> {
                helper?.setText(R.id.tvItemCalculatorResultName, item?.dutyfree_title)
                // Appends '%' to the raw rebate string; a null rebate appends the text "null",
                // giving "null%".
                helper?.setText(R.id.tvItemCalculatorResultRate, StringBuilder().append(item?.rebate).append('%').toString())

                if ((item?.amount_discovery?.toDoubleOrNull() ?: 0.0) > 0) {
                    var discPrice = StringBuilder().append("USD").append(item?.amount_discovery ?: "").toString()
                    var spannableString = SpannableString(discPrice)
                    // For "12.5" the text is "USD12.5": characters 0 to 3 ("USD") are drawn at 80%
                    // size and characters 3 to 7 ("12.5") are bold.
                    spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), 3, discPrice.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    helper?.getView<TextView>(R.id.tvItemCalculatorResultDiscountPrice)?.text = spannableString
                } else {
                    helper?.setText(R.id.tvItemCalculatorResultDiscountPrice, "-")
                }

                // The same parse rule as the discount price applies, so a missing or non-numeric
                // available_price shows the dash.
                if ((item?.available_price?.toDoubleOrNull() ?: 0.0) > 0) {
                    var availablePrice = StringBuilder().append("USD").append(item?.available_price ?: "").toString()
                    var spannableString = SpannableString(availablePrice)
                    spannableString.setSpan(RelativeSizeSpan(0.8f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannableString.setSpan(StyleSpan(Typeface.BOLD), 3, availablePrice.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    helper?.getView<TextView>(R.id.tvItemCalculatorResultPrice)?.text = spannableString
                } else {
                    helper?.setText(R.id.tvItemCalculatorResultPrice, "-")
                }
            }
            // The empty placeholder layout has no views to fill, so there is nothing to bind.
            1 -> {

            }
            else -> {

            }
        }
    }
}
