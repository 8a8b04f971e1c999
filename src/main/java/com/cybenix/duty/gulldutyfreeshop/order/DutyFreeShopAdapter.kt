/*
 * Shows a list of DutyFreeShopBean items, one row per item from the given layout, and writes each
 * item's title into tvItemDutyFreeShopTitle.
 */
package com.cybenix.duty.gulldutyfreeshop.order

import android.content.Context
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * Duty-free shop names, one a row.
 */
class DutyFreeShopAdapter(context: Context?, layoutId: Int, dataList: ArrayList<DutyFreeShopBean>) :
        BaseQuickAdapter<DutyFreeShopBean, BaseViewHolder>(layoutId, dataList) {
    /**
     * A null holder sets nothing, and a null item passes a null title.
     */
    override fun convert(helper: BaseViewHolder?, item: DutyFreeShopBean?) {
        helper?.setText(R.id.tvItemDutyFreeShopTitle, item?.title)
    }
}
