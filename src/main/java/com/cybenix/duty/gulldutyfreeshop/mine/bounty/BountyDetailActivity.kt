/*
 * Shows the detail of one bounty withdrawal record that arrives as the serializable intent extra
 * "bountyRecordBean". onCreate reads the extra first and then fills the views, because initView
 * reads the field that initData sets. The back button in the title bar and the finish button both
 * close the screen.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.os.Bundle
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import kotlinx.android.synthetic.main.activity_bounty_detail.*

class BountyDetailActivity : BaseActivity() {
    // Stays null when the extra is missing or has another type, and the views then show their
    // fallback text.
    private var bountyRecordBean: BountyRecordBean? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bounty_detail)
        initData()
        initView()
        initEvent()
    }

    private fun initEvent() {
        tbBountyDetail.setOnBackClickListener { this@BountyDetailActivity.finish() }
        tvBountyDetailFinish.setOnClickListener { this@BountyDetailActivity.finish() }
    }

    private fun initView() {
        bountyRecordBean?.run {
            // Status is compared as a string. "1" shows the finished state and "0" shows the
            // pending state, and any other value leaves the image and colours as the layout sets
            // them.
            if ("1" == status) {
                imgBountyDetailProgress.setImageResource(R.mipmap.withdraw_finish)
                tvBountyDetail22.setTextColor(resources.getColor(R.color.themeSimpleGray))
                tvBountyDetail23.setTextColor(resources.getColor(R.color.themeBlack))
            } else if ("0" == status) {
                imgBountyDetailProgress.setImageResource(R.mipmap.withdrawing)
                tvBountyDetail22.setTextColor(resources.getColor(R.color.themeBlack))
                tvBountyDetail23.setTextColor(resources.getColor(R.color.themeSimpleGray))
            }
        }

        // With no bean the template gives "￥ null".
        val money = "￥ ${bountyRecordBean?.amount}"
        tvBountyDetailNum.text = money

        tvBountyDetailAccount.text = bountyRecordBean?.payment_mode

        // A missing record or a null arrive_time gives "预计 -- 前到账".
        val arriveTime = bountyRecordBean?.arrive_time ?: " -- "
        val remainTime = "预计${arriveTime}前到账"
        tvBountyDetailArriveTime.text = remainTime
    }

    private fun initData() {
        val serializableExtra = intent.getSerializableExtra("bountyRecordBean")
        // The type check keeps a wrong extra from causing a cast failure and leaves the field
        // null.
        if (serializableExtra is BountyRecordBean) {
            this.bountyRecordBean = serializableExtra
        }
    }
}
