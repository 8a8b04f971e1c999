package com.cybenix.duty.gulldutyfreeshop.home

import android.text.TextUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * Home list of duty-free shops: name and the best rebate of each cashback mode. The whole row is
 * a child-click view, which HomeFragment answers by opening the shop's rebate page.
 */
class DutyFreeListAdapter(layoutId: Int, dataList: List<DutyFree>) : BaseQuickAdapter<DutyFree, BaseViewHolder>(layoutId, dataList) {
    override fun convert(helper: BaseViewHolder?, item: DutyFree?) {
        helper?.setText(R.id.tvItemDutyFreeName, item?.dutyfree_title)
        // A rebate that is empty or "-" shows as a bare "-", otherwise with a percent sign.
        val sgRebate = item?.sg_rebate
        helper?.setText(R.id.tvItemDutyFreeSgRate, if (!TextUtils.isEmpty(sgRebate) && "-" != sgRebate) "${sgRebate}%" else "-")
        val mgRebate = item?.mg_rebate
        helper?.setText(R.id.tvItemDutyFreeMgRate, if (!TextUtils.isEmpty(mgRebate) && "-" != mgRebate) "${mgRebate}%" else "-")
        helper?.addOnClickListener(R.id.llItemDutyFreeRoot)
    }
}
