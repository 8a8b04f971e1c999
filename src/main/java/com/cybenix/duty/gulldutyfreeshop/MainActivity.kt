/*
 * Hosts the shop's four main tabs in a ViewPager driven by a bottom radio group, plus an animated
 * post-bill panel, a once-a-day invite banner and a two-press back exit. The picture option opens
 * the image or camera selector at once with the SG request code. The camera option first fetches
 * member info through minePresenter; the reply comes back through EventBus into onEvent, which
 * opens the selector with the MG code only when cashback_mode contains 1. onActivityResult then
 * forwards the selector's result intent to PostReceiptActivity with the matching PostMode.
 */
package com.cybenix.duty.gulldutyfreeshop

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.OvershootInterpolator

import com.baidu.mobstat.StatService
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.base.BaseFragmentPagerAdapter
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.extension.isLogin
import com.cybenix.duty.gulldutyfreeshop.extension.openImageOrCameraSelect
import com.cybenix.duty.gulldutyfreeshop.home.HomeFragment
import com.cybenix.duty.gulldutyfreeshop.login.LoginPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import com.cybenix.duty.gulldutyfreeshop.mine.MineFragment
import com.cybenix.duty.gulldutyfreeshop.mine.MinePresenter
import com.cybenix.duty.gulldutyfreeshop.mine.order.MyOrderActivity
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.order.OrderFragment
import com.cybenix.duty.gulldutyfreeshop.post.PostMode
import com.cybenix.duty.gulldutyfreeshop.post.PostReceiptActivity
import com.cybenix.duty.gulldutyfreeshop.service.ServiceFragment

import kotlinx.android.synthetic.main.activity_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity() {

    lateinit var loginPresenter: LoginPresenter

    lateinit var minePresenter: MinePresenter

    /**
     * The insertion order in initView fixes the page indexes 0 to 3 that the radio ids in
     * initEvent and the indexes in changeView rely on.
     */
    var fragmentList = ArrayList<BaseFragment>()

    lateinit var pagerAdapter: BaseFragmentPagerAdapter<BaseFragment>

    /**
     * Set by the first back press and cleared two seconds later by handler, so a second press only
     * exits inside that window.
     */
    var isExit: Boolean = false

    var bannerHeight = 0

    /**
     * Bound to the main looper, so the delayed reset of isExit runs on the UI thread, the same
     * thread as onBackPressed.
     */
    var handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // Only the message code posted by onBackPressed clears the flag; any other message is
            // ignored.
            if (msg?.what == 1048576) {
                isExit = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Needed for onEvent to receive the member-info reply and the tab-change requests;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this)
        // The statistics service is started only in release builds.
        if (!AppUtils.isAppDebug()) {
            StatService.start(this)
        }
        // initView must run first because it assigns minePresenter, which the camera click handler
        // set up in initEvent uses.
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        // Written on every creation of this screen, not only the first.
        SPUtils.getInstance().put("isFirstLogin", false)
    }

    private fun initEvent() {
        // Each radio id maps to a pager index; switching is unanimated because selectFragment
        // passes false.
        rgMine.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                rbMainHome.id -> selectFragment(position = 0)
                rbMainOrder.id -> selectFragment(position = 1)
                rbMainService.id -> selectFragment(position = 2)
                rbMainMine.id -> selectFragment(position = 3)
                else -> {
                }
            }
        }
        imgMinePostBill.setOnClickListener { openPostBillAnimator() }
        imgMineClosePost.setOnClickListener { closePostBillAnimator() }
        llMinePicture.setOnClickListener {
            if (isLogin(this@MainActivity)) {
                // When both permissions are already granted the selector opens directly; otherwise
                // it opens only from the grant callback, and a denial just shows a toast.
                if (PermissionUtils.isGranted(PermissionConstants.STORAGE, PermissionConstants.CAMERA)) {
                    openImageOrCameraSelect(this@MainActivity, REQUEST_CODE_CHOOSE_IMAGE_SG)
                    closePostBillAnimator()
                } else {
                    PermissionUtils
                            .permission(PermissionConstants.STORAGE, PermissionConstants.CAMERA)
                            .callback(object : PermissionUtils.SimpleCallback {
                                override fun onGranted() {
                                    openImageOrCameraSelect(this@MainActivity, REQUEST_CODE_CHOOSE_IMAGE_SG)
                                    closePostBillAnimator()
                                }

                                override fun onDenied() {
                                    ToastUtils.showShort("请设置必要的权限")
                                }
                            })
                            .request()
                }
            }
        }
        llMineCamera.setOnClickListener {
            if (isLogin(this@MainActivity)) {
                // Does not open the camera here: the selector opens later in onEvent, once the
                // member info reply shows the cashback mode allows it.
                judgeIsContainMG()
            }
        }
        imgMainBannerInviteClose.setOnClickListener {
            rlMainBannerInviteRoot.visibility = View.GONE
        }
        //邀请好友banner
        imgMainBannerInvite.setOnClickListener {
            if (isLogin(this@MainActivity)) {
                startActivity(Intent(this, RecommendActivity::class.java))
                rlMainBannerInviteRoot.visibility = View.GONE
            }
        }
    }

    private fun judgeIsContainMG() {
        //网络请求判断模式
        if (isConnected(this)) {
            // With no connection nothing happens and no feedback is shown.
            minePresenter.getMemberInfo()
        }
    }

    private fun openPostBillAnimator() {
        if (isLogin(this)) {
            // Both options start one screen height below their resting place and the panel starts
            // fully transparent, so the open animation always starts from the same state even if a
            // close animation was still running.
            rlMinePostBill.alpha = 0f
            llMineCamera.translationY = ScreenUtils.getScreenHeight().toFloat()
            llMinePicture.translationY = ScreenUtils.getScreenHeight().toFloat()
            rlMinePostBill.visibility = View.VISIBLE
            // Clearing the listener matters on rlMinePostBill most, where closePostBillAnimator
            // leaves a listener that sets it GONE; without the reset, reopening would hide the
            // panel when the fade-in ends.
            llMineCamera.animate().setInterpolator(OvershootInterpolator(1f))
                    .setListener(null)
                    .translationY(0f)
                    .setDuration(animatorDuration)
                    .start()
            llMinePicture.animate().setInterpolator(OvershootInterpolator(1f))
                    .setListener(null)
                    .translationY(0f)
                    .setDuration(animatorDuration)
                    .start()
            rlMinePostBill.animate()
                    .setListener(null)
                    .alphaBy(0f)
                    .alpha(1f)
                    .setDuration(animatorDuration)
                    .start()
            // Rotation 0 is the open pose; closing turns the icon to 90 degrees.
            imgMineClosePost.animate()
                    .setListener(null)
                    .rotation(0f)
                    .setDuration(animatorDuration)
                    .start()
        }
    }

    /**
     * Shared by every open and close animation, in milliseconds.
     */
    private var animatorDuration: Long = 300


    /**
     * Public because changeView and the permission callbacks also call it after launching the
     * selector.
     */
    fun closePostBillAnimator() {
        imgMineClosePost.animate()
                .setListener(null)
                .rotation(90f)
                .setDuration(animatorDuration)
                .start()
        rlMinePostBill.animate()
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // The panel is hidden only when the fade ends, so it stays visible and
                        // clickable for the full 300 ms fade-out.
                        rlMinePostBill.visibility = View.GONE
                    }
                })
                .alphaBy(1f)
                .alpha(0f)
                .setDuration(animatorDuration)
                .start()
    }

    private fun initView() {
        minePresenter = MinePresenter(MainActivity::class)
        fragmentList.add(HomeFragment())
        fragmentList.add(OrderFragment())
        fragmentList.add(ServiceFragment())
        fragmentList.add(MineFragment())
        pagerAdapter = BaseFragmentPagerAdapter<BaseFragment>(this).initFragments(fragmentList)
        // With a limit equal to the page count, all four fragments stay alive as the user switches
        // tabs.
        vpMain.offscreenPageLimit = fragmentList.size
        vpMain.adapter = pagerAdapter
        pagerAdapter.notifyDataSetChanged()
        // The change listener is not attached until initEvent, so this only marks the radio
        // button; the pager is already on page 0.
        rgMine.check(com.cybenix.duty.gulldutyfreeshop.R.id.rbMainHome)
        executeBanner()
    }

    private fun executeBanner() {
        // A missing key reads as 0, which is not today, so the banner shows on first launch; the
        // stored time then hides it until the date changes.
        val isToday: Boolean = TimeUtils.isToday(SPUtils.getInstance().getLong("bannerTime", 0L))
        if (!isToday) {
            rlMainBannerInviteRoot.visibility = View.VISIBLE
            SPUtils.getInstance().put("bannerTime", System.currentTimeMillis())
        } else {
            rlMainBannerInviteRoot.visibility = View.GONE
        }
    }

    private fun selectFragment(position: Int) {
        vpMain.setCurrentItem(position, false)
    }

    companion object {
        /**
         * The two selector codes let onActivityResult tell which PostMode to send to
         * PostReceiptActivity.
         */
        const val REQUEST_CODE_CHOOSE_IMAGE_SG = 333
        const val REQUEST_CODE_CHOOSE_IMAGE_MG = 345
        const val CHANGE_VIEW_BY_HOME = "changeViewByHome"
        const val REQUEST_CODE_CAMERA = 444
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // The event's data must be an Int here, or the cast throws.
        if (eventEntity.tag == CHANGE_VIEW_BY_HOME && eventEntity.className == HomeFragment::class.simpleName) {
            changeView(eventEntity.data as Int)
        }
        //判断返现模式
        if (eventEntity.tag == "postMemberInfoSuccessful" && eventEntity.className == MainActivity::class.simpleName) {
            val data: UserBean = eventEntity.data as UserBean
            // A null cashback_mode does nothing: no selector and no toast.
            data.cashback_mode?.let {
                it.forEach {
                    // For example, cashback_mode [2, 1] matches on the second item and opens the
                    // selector, while [2] runs through the loop and reaches the toast below.
                    if (it == 1) {
                        if (PermissionUtils.isGranted(PermissionConstants.STORAGE, Manifest.permission.CAMERA)) {
                            openImageOrCameraSelect(this, REQUEST_CODE_CHOOSE_IMAGE_MG)
                            closePostBillAnimator()
                        } else {
                            PermissionUtils
                                    .permission(PermissionConstants.STORAGE, PermissionConstants.CAMERA)
                                    .callback(object : PermissionUtils.SimpleCallback {
                                        override fun onGranted() {
                                            openImageOrCameraSelect(this@MainActivity, REQUEST_CODE_CHOOSE_IMAGE_MG)
                                            closePostBillAnimator()
                                        }

                                        override fun onDenied() {
                                            ToastUtils.showShort("请设置必要的权限")
                                        }
                                    })
                                    .request()
                        }
                        // Returns from onEvent itself, not just from the lambda, so the
                        // no-permission toast is skipped once a match is found.
                        return
                    }
                }
                // Reached only when no item of cashback_mode equals 1.
                ToastUtils.showShort("暂无权限，请联系客服开启")
            }
        }
    }

    /**
     * Called for the home fragment's CHANGE_VIEW_BY_HOME events: 0 jumps to the order tab and also
     * checks its radio button, 1 opens the post-bill panel, 2 opens MyOrderActivity for a
     * logged-in user, and other values are ignored.
     */
    fun changeView(index: Int) {
        when (index) {
            0 -> {
                vpMain.setCurrentItem(1, false)
                rgMine.check(com.cybenix.duty.gulldutyfreeshop.R.id.rbMainOrder)
            }
            1 -> openPostBillAnimator()
            2 -> if (isLogin(this)) {
                startActivity(Intent(this, MyOrderActivity::class.java))
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_SG && resultCode == Activity.RESULT_OK) {
            data?.let {
                // The selector's result intent is reused, so its data and extras are sent on to
                // PostReceiptActivity unchanged, with postMode added.
                it.setClass(this, PostReceiptActivity::class.java)
                it.putExtra("postMode", PostMode.SG_MODE)
                startActivity(it)
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE_IMAGE_MG && resultCode == Activity.RESULT_OK) {
            // Cancelled results and a null intent are ignored for both request codes.
            data?.let {
                it.setClass(this, PostReceiptActivity::class.java)
                it.putExtra("postMode", PostMode.MG_MODE)
                startActivity(it)
            }
        }
    }

    override fun onBackPressed() {
        // 两秒内再按一次返回才退出
        if (!isExit) {
            ToastUtils.showShort("再点一次退出登录")
            isExit = true
            // Two seconds is the length of the window; a second press inside it falls through to
            // the default back handling.
            handler.sendEmptyMessageDelayed(1048576, 2000)
        } else {
            super.onBackPressed()
        }
    }
}
