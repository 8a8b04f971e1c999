/*
 * Binds MessageBean items to two row layouts chosen by each bean's item type: 0 for messages
 * without an image and 1 for those with one. Both layouts share the title, subtitle and time
 * views, and only type 1 loads its image into the cover view through Glide.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.gulldutyfreeshop.R

class MessageAdapter(var context: Context, layoutId: Int, dataList: ArrayList<MessageBean>) :
    BaseMultiItemQuickAdapter<MessageBean, BaseViewHolder>(dataList){
    /**
     * These type keys must match the values MessageBean.getItemType returns, or the adapter has no
     * layout for a row.
     */
    init {
        addItemType(0,R.layout.item_mine_no_img_message_layout)
        addItemType(1,R.layout.item_mine_message_layout)
    }
    override fun convert(helper: BaseViewHolder?, item: MessageBean?) {
        when (item?.getItemType()) {
            0 -> {
            }
            1 -> {
                Glide.with(context).load(item.image)
                    .into(helper?.getView<ImageView>(R.id.imgMineMessageCover))
            }
        }
        helper?.setText(R.id.tvMineMessageTitle,item?.title)
        helper?.setText(R.id.tvMineMessageContext,item?.subtitle)
        helper?.setText(R.id.tvMineMessageTime,item?.created_time)
    }
}
