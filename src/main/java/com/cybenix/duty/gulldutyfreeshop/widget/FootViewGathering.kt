package com.cybenix.duty.gulldutyfreeshop.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cybenix.duty.gulldutyfreeshop.R

/**
 * List footer of the payout-account screen with "add another" entries for the payout types
 * already bound.
 * A tap reports the type index: 0 WeChat, 1 bank card, 2 Alipay.
 * FirstFootViewGathering is the same footer with its own layout.
 */
open class FootViewGathering(context: Context, layoutId: Int = R.layout.foot_view_gathering) : FrameLayout(context) {
    private var onItemClickListener: OnItemClickListener? = null
    private val wechat: View
    private val bank: View
    private val alipay: View

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(layoutId, this, true)
        wechat = findViewById(R.id.tvGatheringFootWechat)
        bank = findViewById(R.id.tvGatheringFootBank)
        alipay = findViewById(R.id.tvGatheringFootAlipay)
        wechat.setOnClickListener { onItemClickListener?.onClick(0) }
        bank.setOnClickListener { onItemClickListener?.onClick(1) }
        alipay.setOnClickListener { onItemClickListener?.onClick(2) }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setViewVisibility(bank: Boolean, wechat: Boolean, alipay: Boolean) {
        this.bank.visibility = if (bank) View.VISIBLE else View.GONE
        this.wechat.visibility = if (wechat) View.VISIBLE else View.GONE
        this.alipay.visibility = if (alipay) View.VISIBLE else View.GONE
    }

    interface OnItemClickListener {
        fun onClick(index: Int)
    }
}
