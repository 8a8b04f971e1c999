/*
 * Binds the rows of a message detail list, where each ContentBean's item type picks a layout: type
 * 0 shows text and type 1 shows an image. Images load through Glide as bitmaps and are sized to
 * the screen width while keeping their aspect ratio. Tapping an image opens PhotoViewActivity with
 * its URL. The context passed in is used both for Glide and for starting that activity.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.gulldutyfreeshop.R

class MessageDetailAdapter(var context : Context,dataList : ArrayList<ContentBean>) : BaseMultiItemQuickAdapter<ContentBean,BaseViewHolder>(dataList){

    init {
        addItemType(0,R.layout.item_message_detail_text_layout)
        addItemType(1,R.layout.item_message_detail_img_layout)
    }

    /**
     * Rows with an item type other than 0 or 1, or a null item, are left untouched.
     */
    override fun convert(helper: BaseViewHolder?, item: ContentBean?) {
        when(item?.getItemType()){
            0->{
                var textContext = helper?.getView<TextView>(R.id.tvItemMessageDetailContext)
                var itemText = item.text
                // An empty text empties the view, so a recycled row keeps no text from an earlier
                // item.
                if (!TextUtils.isEmpty(itemText)&&textContext!=null){
                    textContext.text = itemText
                }else{
                    textContext?.text = ""
                }
            }
            1->{
                var img = helper?.getView<ImageView>(R.id.imgItemMessageDetail)
                var itemUrl = item?.image
                // The row remembers the URL it now shows, so a bitmap that arrives after the row
                // was recycled for another item is dropped.
                img?.setTag(R.id.imgItemMessageDetail, itemUrl)
                // With no image URL the view is hidden and gets no click listener.
                if (!TextUtils.isEmpty(itemUrl)){
                    img?.visibility = View.VISIBLE
                    // Loading as a bitmap lets the callback read the real pixel size before the
                    // view is sized.
                    Glide.with(context).load(itemUrl).asBitmap().into(object : SimpleTarget<Bitmap>(){
                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                            var width = resource?.width
                            var height = resource?.height
                            // A null size, or a tag that no longer matches this URL, skips both
                            // the resize and the bitmap.
                            if (width!=null&&height!=null&&img?.getTag(R.id.imgItemMessageDetail)==itemUrl){
                                Log.i("tag_ypf","获取的图片 width:  "+width+"   height: "+height)
                                var layoutParams = img?.layoutParams
                                // Width is fixed at the screen width less 32dp, and height follows
                                // the bitmap's ratio; for example a 600x400 bitmap on a 1080px
                                // screen at density 3 gives width 1080-96=984 and height
                                // 984*0.667=656.
                                var rate = height / width.toFloat()
                                var w = ScreenUtils.getScreenWidth()-ConvertUtils.dp2px(32f)
                                layoutParams?.width = w
                                layoutParams?.height = (w*rate).toInt()
                                Log.i("tag_ypf","计算所得高:  "+layoutParams?.height +"   宽:  "+layoutParams?.width+" ")
                                img?.layoutParams = layoutParams
                                img?.setImageBitmap(resource)
                            }
                        }
                    })
                    // The listener reads item.image at tap time; a failure to start the activity
                    // is caught and only printed.
                    img?.setOnClickListener({
                        try {
                            context.startActivity(Intent(context,PhotoViewActivity::class.java).apply {
                                putExtra("photoViewUrl",item?.image)
                            })
                        }catch (e : Exception){
                            e.printStackTrace()
                        }

                    })
                }else{
                    img?.visibility = View.GONE
                    img?.setOnClickListener(null)
                }
            }
        }
    }


}
