/*
 * Shows the result screen after a receipt is posted: a customer-service account line, a QR-code
 * image that ServicePresenter fetches, and a link to the user's orders. onCreate registers with
 * EventBus, binds the presenter to this class, wires the title bar, order link and image clicks,
 * and then requests the QR code only when online. The reply is delivered to onEvent, which accepts
 * it only if the tag and the class name both match. updateView then fills the views and keeps the
 * large image URL, which a tap on the image opens full screen. The registration ends in onDestroy.
 */
package com.cybenix.duty.gulldutyfreeshop.post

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
import com.cybenix.duty.gulldutyfreeshop.mine.order.MyOrderActivity
import com.cybenix.duty.gulldutyfreeshop.service.QrCodeBean
import com.cybenix.duty.gulldutyfreeshop.service.ServicePresenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PostReceiptResultActivity : BaseActivity() {
    lateinit var servicePresenter: ServicePresenter
    /**
     * Empty until the reply arrives; the image click checks this, so early taps are ignored.
     */
    var picturePath = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_receipt_result)
        // Must come before postData so the reply posted from the network callback has a listener.
        EventBus.getDefault().register(this)
        // This class's simple name is stamped on the reply and compared in onEvent.
        servicePresenter = ServicePresenter(PostReceiptResultActivity::class)
        initEvent()
        postData()
    }

    private fun postData() {
        // Offline means no request at all, so the default layout content remains until the screen
        // is reopened.
        if (isConnected(this)) {
            servicePresenter.postQrCodeImg()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        when (eventEntity.tag) {
            "postQrCodeImgSuccessful" -> {
                // SubscribeResultActivity shares this tag, so the class-name check keeps each
                // screen from consuming the other's reply.
                if (eventEntity.className == PostReceiptResultActivity::class.java.simpleName) {
                    // The payload is cast without a type check and must be a QrCodeBean for this
                    // tag.
                    updateView(eventEntity.data as QrCodeBean)
                }
            }
        }
    }

    private fun updateView(qrCode: QrCodeBean) {
        ("请添加微信客服：" + qrCode.account).also { findViewById<TextView>(R.id.tvPostResultInfo).text = it }
        // The small image is drawn here, while image_big is only stored for the full-screen view.
        Glide.with(this).load(qrCode.image_small).into(findViewById<ImageView>(R.id.imgPostResultQrCode))
        picturePath = qrCode.image_big
    }

    private fun initEvent() {
        findViewById<TitleBar>(R.id.tbPostReceiptResult).setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        // Opens MyOrderActivity on top of this screen; this screen is not finished, so back
        // returns here.
        findViewById<TextView>(R.id.tvPostReceiptResultOrder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent()
                intent.setClass(this@PostReceiptResultActivity, MyOrderActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<ImageView>(R.id.imgPostResultQrCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!TextUtils.isEmpty(picturePath)) {
                    val intent = Intent(this@PostReceiptResultActivity, PhotoViewActivity::class.java)
                    intent.putExtra("photoViewUrl", picturePath)
                    // The transition name "photoView" matches the tapped view to the view with the
                    // same name in PhotoViewActivity.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@PostReceiptResultActivity, view, "photoView")
                    startActivity(intent, options.toBundle())
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the bus would keep a reference to the destroyed activity and keep calling
        // onEvent on it.
        EventBus.getDefault().unregister(this)
    }
}
