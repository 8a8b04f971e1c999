package com.cybenix.duty.baseutils.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

import com.cybenix.duty.baseutils.R

/**
 * A filter label: a click shows it checked (theme colour) and calls the listener; initView shows
 * it unchecked again, e.g. when the popup it opened is dismissed.
 */
class CheckTextView(context: Context, attributeSet: AttributeSet?) : AppCompatTextView(context, attributeSet) {
    private var onCheckTextClickListener: OnCheckTextClickListener? = null

    init {
        initView()
        setOnClickListener {
            isSelected = true
            setTextColor(resources.getColor(R.color.themeColor_3))
            onCheckTextClickListener?.onClick()
        }
    }

    fun setOnCheckTextClickListener(listener: OnCheckTextClickListener) {
        onCheckTextClickListener = listener
    }

    fun initView() {
        isSelected = false
        setTextColor(resources.getColor(R.color.themeBlack))
    }

    abstract class OnCheckTextClickListener {
        abstract fun onClick()
    }
}
