/*
 * Renders rebate-detail rows in a multi-type RecyclerView list: item type 0 shows one BountyBean
 * as phone, original amount and earned bounty, and item type 1 shows an empty placeholder whose
 * button opens RecommendActivity. The library picks each layout from the item's type.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity

class MyBountyRebateDetailAdapter(var context: Context, dataList: ArrayList<BountyBean>) : BaseMultiItemQuickAdapter<BountyBean, BaseViewHolder>(dataList) {
    init {
        // Types 0 and 1 must match the itemType values set on each BountyBean; any other value
        // matches no branch in convert.
        addItemType(0, R.layout.item_my_bounty_list)
        addItemType(1,R.layout.bounty_list_empty_view_layout)
    }

    override fun convert(helper: BaseViewHolder?, item: BountyBean?) {
        when(helper?.itemViewType){
            0->{
                // String templates print null fields as "null". For example, raw_currency_code
                // "USD", raw_total "12" and total "5" show "USD 12" and "+5".
                helper?.setText(R.id.tvMyBountyNickname,item?.mobile)?.setText(R.id.tvMyBountyCoastNum,"${item?.raw_currency_code} ${item?.raw_total}")?.setText(R.id.tvMyBountyNum,"+${item?.total}")
            }
            1->{
                helper?.getView<TextView>(R.id.tvMyBountyCheck)?.setOnClickListener {
                    context.startActivity(Intent(context, RecommendActivity::class.java))
                }
            }
        }
    }
}
