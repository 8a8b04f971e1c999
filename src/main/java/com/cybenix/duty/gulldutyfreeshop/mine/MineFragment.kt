/*
 * Runs the personal-center screen: on view setup it restores a saved session from SPUtils, asks
 * MinePresenter for member info, and wires row clicks that open feature screens, most of them only
 * after an isLogin check. EventBus events then drive the display. A login success refetches member
 * info, a user exit resets to the logged-out look, and posted member info fills the avatar and
 * name and logs the user into CustomService once. The register call in initView is paired with the
 * unregister in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.mine

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.dutyfree.xiaoneng.CustomService
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.extension.isLogin
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import com.cybenix.duty.gulldutyfreeshop.mine.bounty.MyBountyActivity
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.GatheringActivity
import com.cybenix.duty.gulldutyfreeshop.mine.message.MessageActivity
import com.cybenix.duty.gulldutyfreeshop.mine.order.MyOrderActivity
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.mine.setting.MySettingActivity
import com.cybenix.duty.gulldutyfreeshop.widget.SharePopup
import kotlinx.android.synthetic.main.fragment_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 个人中心界面
 */
class MineFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun initView() {
        // Registration here and the unregister in onDestroy bound event delivery to the fragment's
        // lifetime.
        EventBus.getDefault().register(this)
        // minePresenter is lateinit, so it is assigned before initUser; the loginSuccessful branch
        // of onEvent relies on it even when no saved session exists.
        minePresenter = MinePresenter(MineFragment::class)
        // 自动登录
        initUser()
        initEvent()
    }

    private fun initUser() {
        // -1 marks a missing id. A saved session needs both a non-empty token and an id other than
        // -1; a stored token with id -1 still takes the logged-out branch.
        val uId = SPUtils.getInstance().getInt("id", -1)
        val token = SPUtils.getInstance().getString("token")
        if (!TextUtils.isEmpty(token) && uId != -1) {
            try {
                val userBean = UserBean()
                userBean.token = token
                userBean.id = uId
                // The restored user goes into AppManager so other code can read it; name and
                // avatar are filled later when a postMemberInfoSuccessful event arrives.
                AppManager.userBean = userBean
                minePresenter = MinePresenter(MineFragment::class)
                minePresenter.getMemberInfo()
            } catch (e: Exception) {
                // A failure here is only logged, and the views keep their layout state.
                Log.d("tag_ypf_autoLogin", "自动登录异常")
            }
        } else {
            tvMineLogin.visibility = View.VISIBLE
            tvMinePhoneNum.visibility = View.GONE
            // With no saved session the customer-service client is signed in as a tourist;
            // updateMemberInfo later logs that session out.
            CustomService.getInstance().touristLogin()
        }
    }

    /**
     * Every handler acts only while the fragment is attached. Messages and login open without a
     * login check; the other rows require isLogin to return true.
     */
    private fun initEvent() {
        //我的集藏
        rlMineGathering.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, GatheringActivity::class.java))
                }
            }
        }
        //我的订单
        rlMineMyOrder.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, MyOrderActivity::class.java))
                }
            }
        }
        //我的悬赏
        rlMineMyBounty.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, MyBountyActivity::class.java))
                }
            }
        }

        //消息
        rlMineMessage.setOnClickListener {
            activity?.let {
                it.startActivity(Intent(context, MessageActivity::class.java))
            }
        }

        //设置
        rlMineSetting.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, MySettingActivity::class.java))
                }
            }
        }

        //头像
        imgMinePhoto.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, MySettingActivity::class.java))
                }
            }
        }

        //手机号
        tvMinePhoneNum.setOnClickListener {
            activity?.let {
                if (it.isLogin()) {
                    context?.startActivity(Intent(context, MySettingActivity::class.java))
                }
            }
        }

        //登录注册
        tvMineLogin.setOnClickListener {
            context?.startActivity(Intent(context, LoginActivity::class.java))
        }

        //推荐
        rlMineRecommend.setOnClickListener {
            // This row checks isLogin on the context rather than the activity.
            activity?.apply {
                context?.let {
                    if (it.isLogin()) {
                        it.startActivity(Intent(context, RecommendActivity::class.java))
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh SharePopup on each call and keeps it in sharePopup. It requires an attached
     * context, because context!! throws otherwise.
     */
    private fun openShareDialog() {
        sharePopup = SharePopup(context!!)
        sharePopup.showPopupWindow()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Assigned only in openShareDialog; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sharePopup: SharePopup

    lateinit var minePresenter: MinePresenter

    /**
     * MAIN delivery keeps the view updates below on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)

        // The tag must be non-null here because of the !! on the comparison result. The remaining
        // branches compare with ==, which tolerates null.
        if (eventEntity.getTag()?.equals("loginSuccessful")!!) {
            tvMineLogin.visibility = View.GONE
            tvMinePhoneNum.visibility = View.VISIBLE
            context!!.let {
                // Member info is refetched only when connected; offline, the views switch to
                // logged-in but keep the old name and avatar.
                if (it.isConnected()) {
                    minePresenter.getMemberInfo()
                }
            }
        } else if (eventEntity.getTag() == "user_exit") {
            tvMinePhoneNum.text = ""
            tvMineLogin.visibility = View.VISIBLE
            tvMinePhoneNum.visibility = View.GONE
            // Logging out restores the bundled default avatar and clears the shown name.
            imgMinePhoto.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.touxiang))
        } else if (eventEntity.getTag() == "postMemberInfoSuccessful") {
            // The payload must be a UserBean, or this cast throws ClassCastException.
            val data = eventEntity.data as UserBean
            tvMineLogin.visibility = View.GONE
            tvMinePhoneNum.visibility = View.VISIBLE
            updateMemberInfo(data)
        }
    }

    private fun updateMemberInfo(userBean: UserBean) {
        if (!TextUtils.isEmpty(userBean.avatar)) {
            // Glide loads asynchronously. The result replaces the photo when ready, and a failed
            // load falls back to the default avatar.
            Glide.with(this).load(userBean.avatar).asBitmap().into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                    imgMinePhoto.setImageBitmap(resource)
                }

                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    super.onLoadFailed(e, errorDrawable)
                    imgMinePhoto.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.touxiang))
                }
            })
            Glide.with(this).load(AppManager.userBean?.avatar).asBitmap().into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                }
            })
        } else {
            imgMinePhoto.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.touxiang))
        }

        // The username is shown when present; otherwise the mobile number is shown, even if it is
        // null.
        if (!TextUtils.isEmpty(userBean.username)) {
            tvMinePhoneNum.text = userBean.username
        } else {
            tvMinePhoneNum.text = userBean.mobile
        }

        // AppManager.isLogin2XN makes the CustomService switch happen once until the flag is
        // cleared. The tourist session is logged out first, then the user logs in with a nickname.
        // The nickname is the username, else the mobile, else empty; for example, a null username
        // and a non-empty mobile give the mobile.
        if (!AppManager.isLogin2XN) {
            Log.d("tag_ypf_xiaonengLogin", "将要登录用户，退出游客登录状态")
            CustomService.getInstance().loginOut()
            var nickName = ""
            if (TextUtils.isEmpty(userBean.username)) {
                if (!TextUtils.isEmpty(userBean.mobile)) {
                    nickName = userBean.mobile ?: ""
                }
            } else {
                nickName = userBean.username ?: ""
            }
            CustomService.getInstance().login(userBean.id.toString(), nickName)
            AppManager.isLogin2XN = true
        }

    }
}
