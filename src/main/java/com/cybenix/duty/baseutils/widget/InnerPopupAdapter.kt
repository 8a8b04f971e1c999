/*
 * Binds each string to the tvPopupItem text view of a popup list row and colours the row at
 * selectPos differently from the others, with that text view registered as a child-click target.
 */
package com.cybenix.duty.baseutils.widget

import android.content.Context

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.R

class InnerPopupAdapter(var context:Context, layoutId:Int, dataList:ArrayList<String>)
    :BaseQuickAdapter<String, BaseViewHolder>(layoutId,dataList){

    var selectPos = 0

    override fun convert(helper: BaseViewHolder?, item: String?) {
        helper?.apply {
            setText(R.id.tvPopupItem,item)
            // Compares the holder's position with selectPos, so only one row gets themeColor_3; by
            // default that is the first row.
            if(position != selectPos)
                setTextColor(R.id.tvPopupItem,context.resources.getColor(R.color.themeBlack))
            else
                setTextColor(R.id.tvPopupItem,context.resources.getColor(R.color.themeColor_3))
            addOnClickListener(R.id.tvPopupItem)
        }
    }
}
