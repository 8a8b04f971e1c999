/*
 * Binds CalculatorSearchBrandBean rows. convert writes the title and the rebate picked by
 * cashback_mode, and highlights the row whose id equals selectId.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

class SearchBrandAdapter(
        var context: Context,
        layoutId: Int,
        dataList: ArrayList<CalculatorSearchBrandBean>,
        var cashback_mode: String?,
        var selectId: String
) : BaseQuickAdapter<CalculatorSearchBrandBean, BaseViewHolder>(layoutId, dataList) {
    override fun convert(helper: BaseViewHolder?, item: CalculatorSearchBrandBean?) {
        helper?.setText(R.id.tvItemCalculatorSearchListName, item?.title)
        // Mode "0" reads sg_rebate and mode "1" reads mg_rebate. Any other mode, null included,
        // leaves the rate text as it was.
        when (cashback_mode) {
            "0" -> {
                var rebate = item?.sg_rebate
                // "-" is shown bare. Other values get a percent sign, so "5" becomes "5%".
                if (rebate != "-") {
                    rebate = "$rebate%"
                }
                helper?.setText(R.id.tvItemCalculatorSearchListRate, rebate)
            }
            "1" -> {
                var rebate = item?.mg_rebate
                if (rebate != "-") {
                    rebate = "$rebate%"
                }
                helper?.setText(R.id.tvItemCalculatorSearchListRate, rebate)
            }
        }

        // setGone shows the view when its flag is true, so the tag appears on rows whose id
        // matches selectId and is removed from the rest.
        helper?.setGone(R.id.imgItemCalculatorSearchListTag, selectId == item?.id)
        helper?.setTextColor(R.id.tvItemCalculatorSearchListName, context.resources.getColor(
                if (selectId == item?.id) R.color.themeRed else R.color.themeBlack))
    }
}
