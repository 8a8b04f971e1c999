/*
 * A compound title bar inflated from title_bar_latyout, with a back area, a title and a right
 * area, each set up from TitleBar XML attributes. Text parts are shown only when their attribute
 * text is non-empty, and icons only when a resource id is given; otherwise they are GONE. Clicks
 * on the back and right containers are forwarded to onBackClickListener and onRightClickListener.
 * These are read at click time, so they can be assigned after construction.
 */
package com.cybenix.duty.baseutils.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.cybenix.duty.baseutils.R

import kotlinx.android.synthetic.main.title_bar_latyout.view.*

class TitleBar(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {
    init {
        LayoutInflater.from(context).inflate(R.layout.title_bar_latyout,this)
        var mTypeArray = context.obtainStyledAttributes(attributeSet,R.styleable.TitleBar)
        var title = mTypeArray.getString(R.styleable.TitleBar_titleText)
        var backText = mTypeArray.getString(R.styleable.TitleBar_backText)
        var rightText = mTypeArray.getString(R.styleable.TitleBar_rightText)
        // -1 marks an attribute that was not set, and the visibility checks below test for it.
        var backIcon = mTypeArray.getResourceId(R.styleable.TitleBar_backIcon,-1)
        var rightBg = mTypeArray.getResourceId(R.styleable.TitleBar_rightBg,-1)
        var backTextColor = mTypeArray.getColor(R.styleable.TitleBar_backTextColor,resources.getColor(R.color.themeBlack))
        var titleColor = mTypeArray.getColor(R.styleable.TitleBar_titleColor,resources.getColor(R.color.themeBlack))
        var rightTextColor = mTypeArray.getColor(R.styleable.TitleBar_rightTextColor,resources.getColor(R.color.themeRed))
        // Read as plain integers with a default of 16 and applied through the textSize setter,
        // which treats them as sp.
        var titleTextSize = mTypeArray.getInteger(R.styleable.TitleBar_titleTextSize,16)
        var rightTextSize = mTypeArray.getInteger(R.styleable.TitleBar_rightTextSize,16)
        mTypeArray.recycle()
        tvTitleBarBack.setTextColor(backTextColor)
        tvTitleBarTitle.setTextColor(titleColor)
        tvTitleBarRight.setTextColor(rightTextColor)
        if(!TextUtils.isEmpty(backText)){
            tvTitleBarBack.visibility = View.VISIBLE
            tvTitleBarBack.text = backText
        }else
            tvTitleBarBack.visibility = View.GONE
        if(!TextUtils.isEmpty(title)){
            tvTitleBarTitle.visibility = View.VISIBLE
            tvTitleBarTitle.text = title
            // Sizes are applied only when the matching text is present. A title set later through
            // setTitle therefore keeps whatever size the view already had if no titleText was
            // given.
            tvTitleBarTitle.textSize = titleTextSize.toFloat()
        }else
            tvTitleBarTitle.visibility = View.GONE
        if(!TextUtils.isEmpty(rightText)){
            tvTitleBarRight.visibility = View.VISIBLE
            tvTitleBarRight.text = rightText
            tvTitleBarRight.textSize = rightTextSize.toFloat()
        } else
            tvTitleBarRight.visibility = View.GONE
        if(rightBg != -1){
            imgTitleBarRight.visibility = View.VISIBLE
            imgTitleBarRight.setImageResource(rightBg)
        }else
            imgTitleBarRight.visibility = View.GONE
        if(backIcon != -1){
            imgTitleBarLeftLogo.visibility = View.VISIBLE
            imgTitleBarLeftLogo.setImageResource(backIcon)
        }else
            imgTitleBarLeftLogo.visibility = View.GONE
        rlTitleBarBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                onBackClickListener?.onClick()
            }

        })

        llTitleBarRight.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onRightClickListener?.onClick()
            }

        })
    }

    // These initializers run after the init block, so a listener assigned inside init would be
    // reset to null.
    var onBackClickListener:OnBackClickListener? = null
    var onRightClickListener:OnRightClickListener? = null

    @JvmName("setOnBackClickListenerFn")
    fun setOnBackClickListener(listener: OnBackClickListener?) {
        onBackClickListener = listener
    }

    @JvmName("setOnRightClickListenerFn")
    fun setOnRightClickListener(listener: OnRightClickListener?) {
        onRightClickListener = listener
    }

    fun setTitle(title:String?){
        // Copies the bar's own visibility, so a title hidden in init for lack of titleText becomes
        // visible again while the bar is shown.
        tvTitleBarTitle.visibility = this.visibility
        tvTitleBarTitle.text=title
    }
}
