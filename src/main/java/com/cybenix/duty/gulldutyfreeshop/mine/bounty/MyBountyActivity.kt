/*
 * Shows the bounty summary, with the amount waiting to be sent and the amount already sent, above
 * two fragment tabs in a ViewPager. The toolbar's right button opens the record list, and the
 * withdraw button opens WithdrawMoneyActivity. The summary is requested through MyBountyPresenter
 * only when the user is logged in and online. The reply comes back over EventBus into onEvent,
 * which fills the two amount views. A withdrawal-success event triggers the same request again, so
 * the amounts refresh after a withdrawal.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.isDouble
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.OnRightClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment2
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.extension.isLogin
import kotlinx.android.synthetic.main.activity_my_bounty.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *@Desc : 我的悬赏
 */
class MyBountyActivity : BaseActivity() {
    /**
     * List order sets tab order: RebateDetailFragment is first and RebateUserFragment second.
     */
    private var fragments: ArrayList<BaseFragment2> = ArrayList()
    private lateinit var vpAdapter: MyBountyVpAdapter
    private lateinit var myBountyPresenter: MyBountyPresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bounty)
        initData()
        initView()
        initEvent()
        // Runs after initData has registered on EventBus, so the reply is not missed.
        postData()
    }

    private fun postData() {
        // Without both a login and a connection, the amounts keep whatever the layout shows.
        if (isLogin(this) && isConnected(this)) {
            myBountyPresenter.getMyBountyHeadData()
        }
    }

    private fun initData() {
        EventBus.getDefault().register(this)
        myBountyPresenter = MyBountyPresenter(MyBountyActivity::class)
        // 悬赏明细
        fragments.add(RebateDetailFragment())
        // 我的用户
        fragments.add(RebateUserFragment())
    }

    private fun initView() {
        vpAdapter = MyBountyVpAdapter(fragments, supportFragmentManager)
        vpMineBounty.adapter = vpAdapter
        // Builds the tab strip from the pager adapter's pages, so vpAdapter must be set first.
        tblMineBounty.setupWithViewPager(vpMineBounty)
    }

    private fun initEvent() {
        tbMineBounty.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        tbMineBounty.setOnRightClickListener(object : OnRightClickListener {
            override fun onClick() {
                startActivity(Intent(this@MyBountyActivity, BountyRecordActivity::class.java))
            }
        })

        // 我要提现（我的悬赏）
        tvMyBountyWithdrawMoney.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The amount comes from the displayed text, so the button does nothing until
                // onEvent has written a numeric value. For example, "35.50" is sent as 35.5 under
                // "ableNum".
                val num = tvMineBountyWaitNum.text.toString()
                if (!TextUtils.isEmpty(num) && num.isDouble()) {
                    val intent = Intent(this@MyBountyActivity, WithdrawMoneyActivity::class.java)
                    intent.putExtra("ableNum", num.toDouble())
                    startActivity(intent)
                }
            }

        })

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        // The summary branch needs both this class's name and the tag to match.
        if (eventEntity.className == MyBountyActivity::class.java.simpleName
                && eventEntity.tag == "postMyBountyHeadSuccessful") {
            // A null payload leaves the current amounts unchanged.
            if (eventEntity.data == null) {
                return
            } else {
                val bountyHeadDataBean = eventEntity.data as BountyHeadDataBean
                tvMineBountyWaitNum.text = bountyHeadDataBean.money_to_send
                // Shown with a leading plus, so "120" displays as "+120".
                tvMineBountyHasNum.text = "+${bountyHeadDataBean.money_has_sent}"
            }
        } else
        // 提现成功后，更新我的账单
            if (eventEntity.tag == "postWithdrawMoneySuccessful") {
                if (isConnected(this)) {
                    // The re-fetch checks only the connection; login is not checked again here.
                    myBountyPresenter.getMyBountyHeadData()
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this)
    }
}
