package com.cybenix.duty.gulldutyfreeshop.home

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * The shops that carry one brand, in the row layout of the shop page's brand rows: shop name,
 * the brand's rebate there and an optional hint.
 */
class BrandDetailListAdapter(layoutId: Int, dataList: List<DutyFree>) : BaseQuickAdapter<DutyFree, BaseViewHolder>(layoutId, dataList) {
    override fun convert(helper: BaseViewHolder?, item: DutyFree?) {
        helper?.setText(R.id.tvDutyFreeSearchItemName, item?.dutyfree_title)
        val rebate = item?.rebate
        helper?.setText(R.id.tvDutyFreeSearchItemRate, if (!TextUtils.isEmpty(rebate) && "-" != rebate) "${rebate}%" else "-")
        helper?.setVisible(R.id.tvDutyFreeSearchItemHint, !TextUtils.isEmpty(item?.hint))
        helper?.setText(R.id.tvDutyFreeSearchItemHint, item?.hint ?: "")
    }
}
