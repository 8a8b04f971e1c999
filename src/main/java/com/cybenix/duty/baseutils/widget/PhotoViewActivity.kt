/*
 * Shows one image full screen in a zoomable PhotoView, loaded from a local file path or a URL
 * passed as intent extras. The title bar's back action closes the screen. onCreate must run
 * initData before initView, because initView reads the two fields that initData fills.
 */
package com.cybenix.duty.baseutils.widget

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.blankj.utilcode.util.BarUtils
import com.bumptech.glide.Glide
import com.cybenix.duty.baseutils.R

import java.io.File

import kotlinx.android.synthetic.main.activity_photo_view.*

class PhotoViewActivity : AppCompatActivity() {

    var photoPath:String? = null
    var photoUrl:String? = null
    companion object {
        const val PHOTO_VIEW_PATH = "photoViewPath"
        const val PHOTO_VIEW_URL = "photoViewUrl"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.setStatusBarColor(this,resources.getColor(R.color.transparent))
        BarUtils.setStatusBarLightMode(window,true)
        setContentView(R.layout.activity_photo_view)

        initData()
        initView()
        initEvent()
    }

    private fun initEvent() {
        tbPhotoView.setOnBackClickListener(object : OnBackClickListener{
            override fun onClick() {
                finish()
            }

        })
    }

    private fun initView() {
        // A local file that exists takes precedence over the URL
        photoPath?.apply {
            var file = File(this)
            if(file.exists()){
                Glide.with(this@PhotoViewActivity).load(file).into(pvPhotoView)
                // Returns from initView itself, not just from the apply block, so the URL is not
                // loaded over the file.
                return
            }
        }
        photoUrl?.let { Glide.with(this).load(it).into(pvPhotoView) }
    }

    private fun initData() {
        // These literal keys match PHOTO_VIEW_PATH and PHOTO_VIEW_URL. Either extra may be absent,
        // which leaves its field null; with both null nothing is loaded.
        photoPath = intent.getStringExtra("photoViewPath")
        photoUrl = intent.getStringExtra("photoViewUrl")
    }
}
