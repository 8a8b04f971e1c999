/*
 * Binds a sectioned search-result list in which rows of types 1–4 are section headers that show
 * one of two fixed labels and type 0 rows show a brand. A brand row picks which rebate field to
 * show from its adapter position compared with dataCount, which the caller must set to match the
 * data. Tapping a brand row opens BrandDetailActivity for that brand.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.LinearLayout
import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

class DutyFreeSearchAdapter(var context: Context, data: ArrayList<SearchBean.DataBean.ShopBean>?) : BaseMultiItemQuickAdapter<SearchBean.DataBean.ShopBean, BaseViewHolder>(data) {
    /**
     * Number of brand rows in the first section; positions below dataCount + 1 show rebate, later
     * positions show mg_rebate.
     */
    var dataCount: Int = 0
    var dataCountMg: Int = 0

    /**
     * Types 1/2 and 3/4 share a layout in pairs and differ only in the label text set in convert;
     * type 0 is the brand row.
     */
    init {
        addItemType(1, R.layout.layout_item_search_list_title)
        addItemType(2, R.layout.layout_item_search_list_title)
        addItemType(3, R.layout.layout_item_search_result_list_title)
        addItemType(4, R.layout.layout_item_search_result_list_title)
        addItemType(0, R.layout.item_duty_free_search_adapter)
    }


    override fun convert(helper: BaseViewHolder?, item: SearchBean.DataBean.ShopBean?) {
        when (helper?.itemViewType) {
            1 -> {
                helper.setText(R.id.tvDutyFreeSearchItem, "普通返点")
            }
            2 -> {
                helper.setText(R.id.tvDutyFreeSearchItem, "现金返点")
            }
            3 -> {
                helper.setText(R.id.tvDutyFreeSearchResultItem, "普通返点")
            }
            4 -> {
                helper.setText(R.id.tvDutyFreeSearchResultItem, "现金返点")
            }
            else -> {
                helper?.setText(R.id.tvDutyFreeSearchItemName, item?.brand_title)
                // With dataCount = 3, positions 0–3 take this branch and position 4 onward takes
                // the mg_rebate branch.
                if (helper?.adapterPosition!! < dataCount + 1) {
                    val rebate = item?.rebate
                    // An empty value or a literal "-" shows "-" alone, so no stray "%" is
                    // appended.
                    if (!TextUtils.isEmpty(rebate) && "-" != rebate) {
                        helper.setText(R.id.tvDutyFreeSearchItemRate, "${rebate}%")
                    } else {
                        helper.setText(R.id.tvDutyFreeSearchItemRate, "-")
                    }
                    val hint = item?.hint
                    if (!TextUtils.isEmpty(hint)) {
                        // Rows with a hint grow to 80dp; every branch sets height and hint
                        // visibility because a recycled holder keeps whatever the previous item
                        // set.
                        var lp = helper.itemView.layoutParams
                        lp.height = ConvertUtils.dp2px(80f)
                        helper.itemView.layoutParams = lp
                        helper.setVisible(R.id.tvDutyFreeSearchItemHint, true)
                        helper.setText(R.id.tvDutyFreeSearchItemHint, hint)
                    } else {
                        var lp = helper.itemView.layoutParams
                        lp.height = ConvertUtils.dp2px(50f)
                        helper.itemView.layoutParams = lp
                        helper.setVisible(R.id.tvDutyFreeSearchItemHint, false)
                        helper.setText(R.id.tvDutyFreeSearchItemHint, "")
                    }

                } else {
                    // Rows in the second section never show a hint, so they always use the 50dp
                    // height.
                    var lp = helper.itemView.layoutParams
                    lp.height = ConvertUtils.dp2px(50f)
                    helper.itemView.layoutParams = lp
                    helper.setVisible(R.id.tvDutyFreeSearchItemHint, false)
                    var mg_rebate = item?.mg_rebate
                    if (!TextUtils.isEmpty(mg_rebate) && "-" != mg_rebate) {
                        helper.setText(R.id.tvDutyFreeSearchItemRate, "${mg_rebate}%")
                    } else {
                        helper.setText(R.id.tvDutyFreeSearchItemRate, "-")
                    }
                }
                // The listener is replaced on every bind, so it captures the item currently bound
                // to this holder.
                helper.getView<LinearLayout>(R.id.llDutyFreeSearchItemRoot).setOnClickListener {
                    var intent = Intent(context, BrandDetailActivity::class.java)
                    intent.putExtra("brand_id", item?.brand_id)
                    intent.putExtra("brand_title", item?.brand_title)
                    context.startActivity(intent)
                }
            }
        }


    }

}
