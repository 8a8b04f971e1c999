/*
 * Binds order rows, using the layout id given at construction for item type 0 and an empty-view
 * layout for type 1, which convert leaves as it is. An order row shows name, group, cashback mode,
 * total with currency, date, status, rebate and a close-order block, and it picks the status text
 * colour and hint icon by status. Taps on the row root, the close icon and a shown hint icon are
 * registered as child clicks, so the screen that owns the adapter handles them.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import android.graphics.Color
import android.text.TextUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

class MyOrderAdapter(layoutId: Int, dataList: ArrayList<MyOrderBean>) : BaseMultiItemQuickAdapter<MyOrderBean, BaseViewHolder>(dataList){

    init {
        addItemType(0,layoutId)
        addItemType(1,R.layout.empty_view_layout)
    }

    /**
     * Dispatches on the holder's view type; rows of any other type get no binding.
     */
    override fun convert(helper: BaseViewHolder?, item: MyOrderBean?) {
        when(helper?.itemViewType){
            0->
            {
                helper.setText(R.id.tvMyOrderItemName, item?.dutyfree_name)
                helper.setText(R.id.tvMyOrderItemTeamNum, item?.group_code_text)
                // Other cashback_mode values get an empty label, so a recycled row keeps no old one.
                when(item?.cashback_mode) {
                    0 -> helper.setText(R.id.tvMyOrderItemModeType, "普通返点")
                    1 -> helper.setText(R.id.tvMyOrderItemModeType, "现金返点")
                    else -> helper.setText(R.id.tvMyOrderItemModeType, "")
                }
                // A positive total gets its currency in brackets, for example total "120.50" and
                // currency_text "USD" give "120.50(USD)". A zero, negative or null total is shown
                // bare, and a missing currency leaves empty brackets.
                var total = item?.total?.toDouble()
                if (total!=null&&total>0){
                    var totalText:String = ""
                    var currency_text = item?.currency_text?:""
                    totalText = item?.total+"("+currency_text+")"
                    helper.setText(R.id.tvMyOrderItemCostNum, totalText)

                }else{
                    helper.setText(R.id.tvMyOrderItemCostNum, item?.total)
                }
                helper.setText(R.id.tvMyOrderItemDate, item?.order_at_text)
                helper.setText(R.id.tvMyOrderItemState, item?.status_text)
                // Statuses 0 to 7 each get their own colour, with 2, 3 and 5 sharing one red,
                // while status 8 and any other value fall back to #333333.
                when(item?.status) {
                    4,1,0,2,3,5,6,7->{
                        when(item?.status){
                            4->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(17, 165, 70))
                            1->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(21, 202, 86))
                            0->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(255, 154, 23))
                            2->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(251, 70, 79))
                            3->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(251, 70, 79))
                            5->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(251, 70, 79))
                            6->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(2, 130, 48))
                            7->helper.setTextColor(R.id.tvMyOrderItemState, Color.rgb(250, 103, 14))
                        }
                        // The hint icon shows and takes clicks only for statuses 4, 0, 2, 3 and 6;
                        // statuses 1, 5 and 7 hide it.
                        when(item?.status){//提示
                            4,0,2,3,6->{
                                helper.setVisible(R.id.imgMyOrderItemStateHint, true)
                                helper.addOnClickListener(R.id.imgMyOrderItemStateHint)
                            }
                            else->{
                                helper.setVisible(R.id.imgMyOrderItemStateHint, false)
                            }

                        }
                    }
                    // Status 8 shows the hint only when the order has a remark.
                    8->{
                        helper.setTextColor(R.id.tvMyOrderItemState, Color.parseColor("#333333"))
                        if (!TextUtils.isEmpty(item.remark)){
                            helper.setVisible(R.id.imgMyOrderItemStateHint, true)
                            helper.addOnClickListener(R.id.imgMyOrderItemStateHint)
                        }else{
                            helper.setVisible(R.id.imgMyOrderItemStateHint, false)
                        }
                    }
                    else->{
                        helper.setTextColor(R.id.tvMyOrderItemState, Color.parseColor("#333333"))
                        helper.setVisible(R.id.imgMyOrderItemStateHint, false)
                    }
                }
                // Non-negative rebates get a leading "+"; a missing rebate empties the field.
                if (item?.total_rebate?.toDouble()!=null){
                    // For example a total_rebate of "3" shows "+3" and "-2.5" shows "-2.5".
                    if (item?.total_rebate?.toDouble()!!>=0){
                        helper.setText(R.id.tvMyOrderItemReNum, "+"+item?.total_rebate)
                    }else{
                        helper.setText(R.id.tvMyOrderItemReNum, item?.total_rebate.toString())
                    }
                }else{
                    helper.setText(R.id.tvMyOrderItemReNum, "")
                }

                // A null or empty operations list hides the close-order block, the same as a list
                // without "cancel".
                val operations = item?.operations
                if(operations != null && operations.isNotEmpty()){
                    if(operations.contains("cancel")){
                        //显示订单关闭视图
                        helper.setGone(R.id.rlMyOrderCloseOrderRoot,true)
                    }else{
                        helper.setGone(R.id.rlMyOrderCloseOrderRoot,false)
                    }
                }else{
                    helper.setGone(R.id.rlMyOrderCloseOrderRoot,false)
                }
                // Registered on every order row, whatever its status or operations.
                helper.addOnClickListener(R.id.rlMyOrderItemRoot)
                helper.addOnClickListener(R.id.imgMyOrderClose)


            }

        }
    }


}
