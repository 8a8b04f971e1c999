/*
 * Binds each saved payout account to a swipeable row, choosing the background, type label and
 * number from the bean's subtype. Taps on the row and on its bottom layer go to the item child
 * click listener set in GatheringActivity. In withdrawal mode, swiping is switched off so that
 * only selection remains.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

import android.content.Context
import android.view.View
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daimajia.swipe.SwipeLayout
import com.cybenix.duty.gulldutyfreeshop.R

class GatheringListAdapter(context: Context, layoutId: Int, dataList: ArrayList<PayBean>, var isWithdrawMoney: Boolean = false) : BaseItemDraggableAdapter<PayBean, BaseViewHolder>(layoutId, dataList) {
    var context: Context = context
    override fun convert(helper: BaseViewHolder?, item: PayBean?) {
        // The flag is fixed for each adapter, so swiping is only ever disabled here and never
        // re-enabled.
        if (helper?.itemView is SwipeLayout) {
            if (isWithdrawMoney) {//不可以侧滑
                (helper?.itemView as SwipeLayout).setSwipeEnabled(false)
            }
        }
        if (item is PayListBean.AlipayBean) {
            helper?.itemView?.background = context.resources.getDrawable(R.mipmap.gathering_pay_bg)
            helper?.setText(R.id.tvGatheringItemType,"支付宝账号")
            helper?.setText(R.id.tvGatheringItemName,item.name)
            helper?.setText(R.id.tvGatheringItemNum,item.alipay_no)
            // The default badge is visible only when is_default() returns 1; otherwise the view is
            // hidden.
            helper?.setVisible(R.id.tvGatheringItemDefault, item.is_default()==1)
        }else if(item is PayListBean.BankBean){
            helper?.itemView?.background = context.resources.getDrawable(R.mipmap.gathering_bank_bg)
            // Bank rows show bank_opening as the type label and bank_card_number_star as the
            // number.
            helper?.setText(R.id.tvGatheringItemType,item.bank_opening)
            helper?.setText(R.id.tvGatheringItemName,item.name)
            helper?.setText(R.id.tvGatheringItemNum,item.bank_card_number_star)
            helper?.setVisible(R.id.tvGatheringItemDefault, item.is_default()==1)
        }else if(item is PayListBean.WechatBean){
            helper?.itemView?.background = context.resources.getDrawable(R.mipmap.gathering_wx_bg)
            helper?.setText(R.id.tvGatheringItemType,"微信名称")
            helper?.setText(R.id.tvGatheringItemName,item.name)
            helper?.setText(R.id.tvGatheringItemNum,item.wechat_no)
            helper?.setVisible(R.id.tvGatheringItemDefault, item.is_default()==1)
        }
        // Registering both ids is what routes their taps to the activity's
        // onItemChildClickListener.
        helper?.addOnClickListener(R.id.rlGatheringItemBottom)
        helper?.addOnClickListener(R.id.rlGatheringItemRoot)
    }
}
