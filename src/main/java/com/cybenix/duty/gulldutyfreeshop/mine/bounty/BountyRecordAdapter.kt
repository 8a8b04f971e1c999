/*
 * Binds one BountyRecordBean to each row of item_bounty_record_layout: three plain texts, a signed
 * amount and a logo picked from the payment type. Safe calls let a null holder or item pass
 * without a crash.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

/**
 *@Desc : 悬赏记录adapter
 */

class BountyRecordAdapter(context: Context, layoutId: Int, dataList: ArrayList<BountyRecordBean>) :
        BaseQuickAdapter<BountyRecordBean, BaseViewHolder>(layoutId, dataList) {
    var context: Context = context
    override fun convert(helper: BaseViewHolder?, item: BountyRecordBean?) {
        //支付方式
        helper?.setText(R.id.tvItemBountyRecordMode, item?.payment_mode)
        //悬赏类型
        helper?.setText(R.id.tvItemBountyRecordType, item?.type_label)
        //悬赏时间
        helper?.setText(R.id.tvItemBountyRecordTime, item?.created_time)
        // 悬赏金额
        var amount = if (item?.amount != null) "+" + item.amount else ""
        // For example, amount "12.5" shows as "+12.5", and a null amount shows an empty string.
        helper?.setText(R.id.tvItemBountyRecordAmount, amount)
        //支付方式logo
        var logo = R.mipmap.bank_withdraw
        // A null or unrecognised payment_type keeps the bank logo set just above.
        when (item?.payment_type) {
            "wechat" -> logo = R.mipmap.weixin_withdraw
            "bank" -> logo = R.mipmap.bank_withdraw
            "alipay" -> logo = R.mipmap.pay_withdraw
        }
        helper?.setImageResource(R.id.imgItemBountyRecordLogo, logo)
    }

}
