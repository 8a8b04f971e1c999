/*
 * Builds the service screen, which has an online-chat button, an account line and a QR thumbnail.
 * initView registers with EventBus and then asks ServicePresenter to fetch. The success event
 * later reaches onEvent, which fills the text, loads the thumbnail and keeps the large image path.
 * Tapping the thumbnail opens that path in PhotoViewActivity with a shared-element transition.
 * onDestroy unregisters from the bus.
 */
package com.cybenix.duty.gulldutyfreeshop.service

import android.app.Activity
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.text.TextUtils
import cn.xiaoneng.coreapi.ChatParamsBody
import com.bumptech.glide.Glide
import com.dutyfree.xiaoneng.CustomService
import com.dutyfree.xiaoneng.NativeLoad
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseFragment
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import kotlinx.android.synthetic.main.fragment_service.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ServiceFragment : BaseFragment() {
    lateinit var servicePresenter: ServicePresenter
    /**
     * Large image path. It stays empty until a fetch succeeds, and the thumbnail click does
     * nothing while it is empty.
     */
    var picturePath = ""
    override fun initView() {
        EventBus.getDefault().register(this)
        // The class given here becomes the className on posted events, and onEvent compares
        // against it to ignore events meant for other screens.
        servicePresenter = ServicePresenter(ServiceFragment::class)
        initEvent()
        // Runs after register, so a quick response is not posted before this fragment listens.
        postData()
    }

    private fun initEvent() {
        tvServiceOnline.setOnClickListener {
            val customParams = ChatParamsBody()
            val settingid = NativeLoad.getInstance().loadSettingId()
            val customTitle = "在线客服"
            CustomService.getInstance().startChat(context, settingid, customTitle, customParams, ServiceChatActivity::class.java)
        }

        imgServiceFragmentQrCode.setOnClickListener {
            if (!TextUtils.isEmpty(picturePath)) {
                val intent = Intent(context, PhotoViewActivity::class.java).apply {
                    putExtra("photoViewUrl", picturePath)
                }
                //共享转场动画
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity as Activity, it, "photoView")
                startActivity(intent, options.toBundle())
            }
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun  onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Error events and events for other classes skip this branch; only super.onEvent sees
        // them.
        if (eventEntity.tag == ServicePresenter.POST_QRCODE_IMG_SUCCESSFUL && eventEntity.className == ServiceFragment::class.java.simpleName) {
            updateView(eventEntity.data as QrCodeBean)
        }
    }

    private fun updateView(qrCodeBean: QrCodeBean) {
        tvServiceFragmentWx.text = "请添加返点客服微信号：${qrCodeBean.account}"
        Glide.with(context).load(qrCodeBean.image_small).into(imgServiceFragmentQrCode)
        picturePath = qrCodeBean.image_big
    }

    private fun postData() {
        context?.let {
            // With no connection no request is made, so the screen keeps its layout defaults.
            if (isConnected(it)) {
                servicePresenter.postQrCodeImg()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_service
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register in initView, so the bus stops delivering to this fragment.
        EventBus.getDefault().unregister(this)
    }
}
