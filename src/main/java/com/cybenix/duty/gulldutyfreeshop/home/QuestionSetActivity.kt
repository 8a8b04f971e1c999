/*
 * Shows one very tall, full-width help image on a scrolling page, with two tabs that switch
 * between two images. Scrolling fades in an overlay title bar over the first 600 pixels. Each tab
 * click scrolls back to the top, reloads the image through Glide and swaps which tab is
 * highlighted. The loading indicator shown in showImg is hidden only when Glide delivers the
 * image.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.NestedScrollView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_question_set.*

class QuestionSetActivity : BaseActivity() {

    // This is the scroll distance in pixels over which the overlay title bar goes from fully
    // transparent to fully opaque.
    var fadeDistance: Float = 600f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_set)
        initEvent()
        // The page starts on type 1, the same image the tvQuestionSG tab loads.
        showImg(1)
    }

    private fun initEvent() {
        tbQuestionSet.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })

        // 标题栏透明度随滚动距离渐变
        nscQuestion.setOnScrollChangeListener(object :NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(view: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // scrollY is the new vertical scroll offset. At 300 the alpha is 300 / 600 = 0.5, and
                // any offset from 600 up is clamped to 1.
                val alpha = if (scrollY < fadeDistance) scrollY / fadeDistance else 1f
                tbAlphaQuestionSet.alpha = alpha
            }
        })

        tvQuestionSG.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showImg(1)
                // The clicked tab gets blue_white and the other tab is reset to themeWhite, so
                // exactly one tab is highlighted.
                tvQuestionSG.setSolid(resources.getColor(R.color.blue_white))
                tvQuestionMG.setSolid(resources.getColor(R.color.themeWhite))
            }
        })


        tvQuestionMG.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showImg(0)
                tvQuestionSG.setSolid(resources.getColor(R.color.themeWhite))
                tvQuestionMG.setSolid(resources.getColor(R.color.blue_white))
            }
        })
    }

    private fun showImg(type: Int) {
        nscQuestion.smoothScrollTo (0,0)
        // Type 1, passed by onCreate and tvQuestionSG, loads bg_sg_new; every other value loads
        // bg_mg_new.
        val resId = if(type == 1){
            R.mipmap.bg_sg_new
        }else{
            R.mipmap.bg_mg_new
        }

        showLoading()

        val screenWidth = ScreenUtils.getScreenWidth()
        val screenHeight = ScreenUtils.getScreenHeight()
        // The resize and image load are posted to run as a later main-thread message instead of
        // inline.
        Handler(Looper.getMainLooper()).post{
            var layoutParams : ViewGroup.LayoutParams = imgQuestion.layoutParams
            Log.d("tag_ypf_img", "" + screenWidth)
            layoutParams.width = screenWidth
            // The height is fixed at seven screen widths whatever the image's own aspect ratio.
            // For example, a 1080-wide screen gives a 1080 x 7560 view.
            layoutParams.height = screenWidth * 7
            imgQuestion.layoutParams = layoutParams
            // Glide decodes the image at half the screen size, for example 540 x 960 on a 1080 x
            // 1920 screen. The view then shows it at the layout size set above.
            Glide.with(this@QuestionSetActivity).load(resId).override(screenWidth / 2, screenHeight / 2).into(object : GlideDrawableImageViewTarget(imgQuestion) {
                override fun onResourceReady(resource: GlideDrawable?, animation: GlideAnimation<in GlideDrawable>?) {
                    super.onResourceReady(resource, animation)
                    // This pairs with the showLoading call made before the post.
                    hideLoading()
                }
            })
        }
    }
}
