/*
 * Lists the users who earned the member rebates: item type 0 shows a BountyBean's mobile, level
 * and creation time, and item type 1 shows the shared empty layout with a button that opens
 * RecommendActivity. The library chooses the layout from each item's type.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity

class MyBountyRebateUserAdapter(var context: Context, dataList: ArrayList<BountyBean>) : BaseMultiItemQuickAdapter<BountyBean, BaseViewHolder>(dataList) {

    init {
        // Shares bounty_list_empty_view_layout and its tvMyBountyCheck button with the
        // rebate-detail adapter, so a change to that layout affects both lists.
        addItemType(0, R.layout.item_my_bounty_rebate_user_list)
        addItemType(1, R.layout.bounty_list_empty_view_layout)
    }

    override fun convert(helper: BaseViewHolder?, item: BountyBean?) {
        when (helper?.itemViewType) {
            0 -> {
                // The three fields are set as given, with no formatting. created_time is shown
                // exactly as it arrives.
                helper?.setText(R.id.tvMyBountyRebateUserNickname, item?.mobile)
                    ?.setText(R.id.tvMyBountyRebateUserLevel, item?.level)
                    ?.setText(R.id.tvMyBountyRebateUserTime, item?.created_time)
            }
            1 -> {
                // The listener is attached on each bind of the placeholder row, and each tap
                // starts RecommendActivity from the adapter's context.
                helper?.getView<TextView>(R.id.tvMyBountyCheck)?.setOnClickListener {
                    context.startActivity(Intent(context, RecommendActivity::class.java))
                }
            }
        }
    }
}
