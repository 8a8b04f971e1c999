/*
 * Shows a calculator guide image loaded from a fixed URL. The image is stretched to the full
 * screen width, and its height is scaled to keep its aspect ratio. As the page scrolls, a second
 * title bar fades in.
 */
package com.cybenix.duty.gulldutyfreeshop.home

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.support.v4.widget.NestedScrollView
import android.widget.ImageView
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity2

class CalculatorQuestionActivity : BaseActivity2() {

    companion object{
        const val IMG_URL = "http://cdn.shop.example/images/common/calculator_guide.png"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_calculator_quesiton_layout
    }

    override fun initData() {

    }

    override fun initView() {
        // Posting to the view defers the load until the ImageView is attached and laid out.
        findViewById<ImageView>(R.id.imgCalculatorQuestion).post {
            Glide.with(this).load(IMG_URL).asBitmap().into(object : SimpleTarget<Bitmap>(){
                override fun onResourceReady(resource: Bitmap ?, glideAnimation: GlideAnimation<in Bitmap>?) {
                    val width = resource?.width ?: 0
                    val height = resource?.height ?: 0
                    val layoutWidth = ScreenUtils.getScreenWidth()
                    // The height keeps the bitmap's aspect ratio. Example: a 750×1500 bitmap on a
                    // 1080-wide screen gives 1080 × 1500 / 750 = 2160.
                    val layoutHeight = (layoutWidth.toFloat() * height/width).toInt()

                    // Posts to the main looper so the layout params and bitmap are set on the UI
                    // thread.
                    Handler(Looper.getMainLooper()).post(object : Runnable{
                        override fun run() {
                            val layoutParams = findViewById<ImageView>(R.id.imgCalculatorQuestion).layoutParams
                            layoutParams.width = layoutWidth
                            layoutParams.height = layoutHeight
                            findViewById<ImageView>(R.id.imgCalculatorQuestion).layoutParams = layoutParams
                            findViewById<ImageView>(R.id.imgCalculatorQuestion).setImageBitmap(resource)
                        }
                    })

                }
            })
        }
    }

    override fun initEvent() {

        findViewById<TitleBar>(R.id.tbCalculatorQuestion).setOnBackClickListener(object : OnBackClickListener{
            override fun onClick() {
                finish()
            }
        })

        findViewById<NestedScrollView>(R.id.svCalculatorQuestion).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(v: NestedScrollView ?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Opacity grows linearly with scroll: scrollY 50 gives 0.5, and the bar is fully
                // opaque at 100 pixels.
                val alpha = Math.abs(scrollY).toFloat()/100
                findViewById<TitleBar>(R.id.tbCalculatorQuestionAlpha).alpha = alpha
            }
        })

    }

    override fun postData() {

    }

}
