/*
 * Shows a customer-service account line and a QR-code image that ServicePresenter fetches after
 * this screen opens. onCreate registers with EventBus, binds the presenter to this class, wires
 * the click handlers and sends the request only when a network connection exists. The reply comes
 * back through onEvent, which filters it by tag and by class name before updateView fills the text
 * and image and stores the large image URL. Tapping the small image opens that URL full screen
 * with a shared-element transition. The bus registration lasts until onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.order

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.PhotoViewActivity
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.service.QrCodeBean
import com.cybenix.duty.gulldutyfreeshop.service.ServicePresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SubscribeResultActivity : BaseActivity() {
    lateinit var servicePresenter: ServicePresenter
    /**
     * Stays empty until the QR reply arrives, so taps on the image before then do nothing.
     */
    private var picturePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subcribe_result)
        // Registration must happen before postData, or a fast reply could be posted while nothing
        // here is listening.
        EventBus.getDefault().register(this)
        // The class passed here comes back as the event's className, which onEvent checks.
        servicePresenter = ServicePresenter(SubscribeResultActivity::class)
        initEvent()
        postData()
    }

    private fun postData() {
        // When offline no request is sent and nothing retries it, so the layout keeps its default
        // text and image.
        if (isConnected(this)) {
            servicePresenter.postQrCodeImg()
        }
    }

    /**
     * MAIN thread mode lets updateView touch views even though the reply comes from a network
     * callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        when (eventEntity.tag) {
            "postQrCodeImgSuccessful" -> {
                // PostReceiptResultActivity uses the same presenter and tag, so without this check
                // each screen would react to the other's reply.
                if (eventEntity.className == SubscribeResultActivity::class.java.simpleName) {
                    // The cast assumes this tag always carries a QrCodeBean and throws if it does
                    // not.
                    updateView(eventEntity.data as QrCodeBean)
                }
            }
        }
    }

    private fun updateView(qrCode: QrCodeBean) {
        ("请添加微信客服：" + qrCode.account).also { findViewById<TextView>(R.id.tvSubscribeResultInfo).text = it }
        // Only the small image is shown here; the large one is loaded on demand in
        // PhotoViewActivity.
        Glide.with(this).load(qrCode.image_small).into(findViewById<ImageView>(R.id.imgSubscribeResultCode))
        picturePath = qrCode.image_big
    }

    private fun initEvent() {
        findViewById<TitleBar>(R.id.tbSubscribeResult).setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        findViewById<ImageView>(R.id.imgSubscribeResultCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!TextUtils.isEmpty(picturePath)) {
                    val intent = Intent(this@SubscribeResultActivity, PhotoViewActivity::class.java)
                    intent.putExtra("photoViewUrl", picturePath)
                    // The name "photoView" pairs the tapped image with the view in the started
                    // activity that has the same transition name.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@SubscribeResultActivity, view, "photoView")
                    startActivity(intent, options.toBundle())
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from holding this destroyed activity and delivering events
        // to it.
        EventBus.getDefault().unregister(this)
    }
}
