/*
 * Binds CalculatorSearchShopBean rows like the brand list. convert writes the title and the rebate
 * picked by cashback_mode, and gives the row matching selectId a tag icon and a red name.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

class SearchShopAdapter(
        var context: Context,
        layoutId: Int,
        dataList: ArrayList<CalculatorSearchShopBean>,
        var cashback_mode: String?,
        var selectId: String
) : BaseQuickAdapter<CalculatorSearchShopBean, BaseViewHolder>(layoutId, dataList) {
    override fun convert(helper: BaseViewHolder?, item: CalculatorSearchShopBean?) {
        helper?.setText(R.id.tvItemCalculatorSearchListName, item?.title)
        // id 为 "0" 的项不显示折扣
        helper?.setVisible(R.id.tvItemCalculatorSearchListRate, item?.id != "0")
        // The rate is filled in even for hidden rows. Mode "0" uses sg_rebate, mode "1" uses
        // mg_rebate, and any other mode leaves the text untouched.
        when (cashback_mode) {
            "0" -> {
                var rebate = item?.sg_rebate
                // "-" stays as it is. Anything else gets a percent sign, so "3" becomes "3%".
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
        // The tag is visible only when the id equals selectId; otherwise it is gone and takes no
        // space.
        helper?.setGone(R.id.imgItemCalculatorSearchListTag, selectId == item?.id)
        // The name colour follows the same match: red for the selected id and black for every
        // other row.
        helper?.setTextColor(R.id.tvItemCalculatorSearchListName, context.resources.getColor(
                if (selectId == item?.id) R.color.themeRed else R.color.themeBlack))
    }
}
