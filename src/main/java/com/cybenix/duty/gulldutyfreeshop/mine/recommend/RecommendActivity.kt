/*
 * Shows the invite page: the user's invite code, two reward-rate lines, buttons to share a promote
 * link to WeChat friends or Moments or to copy the link or the code, and a title bar that swaps on
 * scroll. onCreate inflates the layout, then initData registers for EventBus and builds the
 * presenter, initEvent wires the listeners, and postData asks the presenter for the rates when
 * online. The rates do not come back as a return value but as a posted TourEventEntity, which
 * onEvent filters by class name and tag before it fills the two labels.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.recommend

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.text.TextUtils
import android.util.Log
import android.view.View

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.bounty.MyBountyActivity

import kotlinx.android.synthetic.main.activity_recommend.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecommendActivity : BaseActivity() {

    /**
     * Scroll threshold in pixels for the title-bar swap; initData overwrites the starting value
     * with 10dp converted to pixels, e.g. 30px on a screen with density 3.
     */
    var offDis = 30
    /**
     * Shared by both WeChat share buttons; its callbacks only log the outcome.
     */
    lateinit var platformActionListener: PlatformActionListener
    /**
     * Assigned in initData, so postData must run after it.
     */
    lateinit var recommendPresenter: RecommendPresenter

    /**
     * setContentView has to come first because initData writes to tvInviteCode, and initData has
     * to precede postData so the presenter exists and the EventBus subscription is live before any
     * result is posted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recommend)
        initData()
        initView()
        initEvent()
        postData()
    }

    private fun postData() {
        if (isConnected(this)) {
            recommendPresenter.getReRate()
        }
    }

    private fun initEvent() {
        platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                Log.d("tag_dev_share", "分享成功")
            }

            override fun onCancel(platform: Platform?, action: Int) {
                Log.d("tag_dev_share", "分享取消")
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                Log.d("tag_dev_share", "分享失败")
            }

        }
        tbMineRecommend.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        tbMineRecommendBlack.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }

        })
        tvMineRecommendBt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@RecommendActivity, MyBountyActivity::class.java))
            }
        })
        // Shares a web page to a WeChat chat, using the user's promote link or a fixed fallback
        // link when the user or the link is null.
        tvMyRecommendWxFriend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val wechat = ShareSDK.getPlatform(Wechat.NAME)
                val sp = Platform.ShareParams()
                sp.text = "您的好友邀请您围观今日韩国各大免税店返点比例噢！"
                sp.title = "小蛙返点-今日最高返点"
                sp.url = AppManager.userBean?.promote_link ?: "www.share-link.example"
                sp.shareType = Platform.SHARE_WEBPAGE
                wechat.platformActionListener = platformActionListener
                wechat.share(sp)
            }

        })
        // Same web-page share to WeChat Moments, with the launcher icon decoded on each click as
        // the attached image.
        tvMyRecommendWxGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME)
                val sp = Platform.ShareParams()
                sp.title = "小蛙返点-今日最高返点"
                sp.text = "您的好友邀请您围观今日韩国各大免税店返点比例噢！"
                sp.url = AppManager.userBean?.promote_link ?: "www.share-link.example"
                sp.shareType = Platform.SHARE_WEBPAGE
                sp.imageData = BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher)
                wechatMoments.platformActionListener = platformActionListener
                wechatMoments.share(sp)
            }

        })
        // Unlike sharing, copying has no fallback: a null or empty promote link only shows a toast
        // and leaves the clipboard untouched.
        tvMyRecommendCopyLink.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val text = AppManager.userBean?.promote_link

                if (!TextUtils.isEmpty(text)) {
                    val clipData = ClipData.newPlainText(null, text)
                    clipboard.primaryClip = clipData
                    ToastUtils.showShort("链接已成功复制到剪切板！")
                } else {
                    ToastUtils.showShort("暂无链接可用！")
                }
            }

        })
        tvInviteCodeCopy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies whatever the label shows, which is the invite code set in initData or the
                // layout's own text when the user has none.
                val text = tvInviteCode.text.toString()

                if (!TextUtils.isEmpty(text)) {
                    val clipData = ClipData.newPlainText(null, text)
                    clipboard.primaryClip = clipData
                    ToastUtils.showShort("邀请码已成功复制到剪切板！")
                } else {
                    ToastUtils.showShort("复制失败！")
                }
            }

        })
        // Swap between the two title bars once the content has scrolled past offDis
        scvMineRecommend.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // Runs on every scroll step, so the bars flip back as soon as scrollY returns to
            // offDis or below; e.g. with offDis 30, scrollY 31 shows the black bar and 30 shows
            // the normal one.
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                Log.i("dev_recommendScroll", "scrollY:  " + scrollY + "    oldScrollY:  " + oldScrollY)
                if (scrollY > offDis) {
                    tbMineRecommendBlack.visibility = View.VISIBLE
                    tbMineRecommend.visibility = View.GONE
                } else {
                    tbMineRecommendBlack.visibility = View.GONE
                    tbMineRecommend.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Delivered on the main thread so the labels can be set directly; the class-name check skips
     * rate events posted for other screens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        if (eventEntity.className == RecommendActivity::class.java.simpleName
                && eventEntity.tag == RecommendPresenter.POST_MY_BOUNTY_RATE_SUCCESSFUL) {
            // If data is not a LinkedHashMap the cast throws, map becomes null and both labels
            // stay as they were.
            val map = try {
                eventEntity.data as LinkedHashMap<String, String>
            } catch (e: Exception) {
                null
            }
            if (map != null) {
                // Keys "1" and "2" hold the first- and second-level rates; a missing key prints
                // "-", so a map of {"1":"5"} ends the two lines in 5% and -%.
                val bounty1Rate = map["1"]
                val bounty2Rate = map["2"]
                tvRecommendFirstRate.text = "一级用户购物后返佣奖励为 " +
                        "用户购物成功后返现金额的" + (bounty1Rate ?: "-") + "%"
                tvRecommendSecondRate.text = "二级用户购物后返佣奖励为 " +
                        "用户购物成功后返现金额的" + (bounty2Rate ?: "-") + "%"
            }
        } else if (eventEntity.className == RecommendActivity::class.java.simpleName
                && eventEntity.tag == RecommendPresenter.POST_MY_BOUNTY_RATE_ERROR) {

        }
    }

    /**
     * Registers with EventBus before the presenter can send anything, and leaves the invite-code
     * label untouched when the user or the code is null or empty.
     */
    private fun initData() {
        EventBus.getDefault().register(this)
        // The class passed here becomes the className on every event the presenter posts, which is
        // what onEvent matches.
        recommendPresenter = RecommendPresenter(RecommendActivity::class)
        offDis = ConvertUtils.dp2px(10f)
        val text = AppManager.userBean?.invite_code
        if (!TextUtils.isEmpty(text)) {
            tvInviteCode.text = text
        }
    }

    private fun initView() {

    }

    /**
     * Unregisters the subscription made in initData so no events reach the finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
