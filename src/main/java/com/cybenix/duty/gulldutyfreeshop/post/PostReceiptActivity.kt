/*
 * Shows the receipt photos picked in MainActivity (the picker's result Intent, forwarded with the
 * extra "postMode") and uploads them with PostReceiptPresenter. One event arrives per uploaded
 * photo; when all are in, PostReceiptResultActivity opens, or, if some failed, a new tap on submit
 * sends only the failed ones again.
 */
package com.cybenix.duty.gulldutyfreeshop.post

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.zhihu.matisse.Matisse
import kotlinx.android.synthetic.main.activity_post_receipt.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Uploads run in rounds: a tap on submit sends every photo not yet uploaded, one event comes back
 * per photo sent, and the counters below decide when the round is over and whether it succeeded.
 */
class PostReceiptActivity : BaseActivity() {
    var postMode = PostMode.SG_MODE
    /**
     * Holds only paths whose file exists; the success event's data is read as an index into this
     * list, so its order must not change after loading.
     */
    private var pathList: List<String> = ArrayList()
    /** Indexes in pathList that were uploaded already. */
    private val uploadedSet = HashSet<Int>()
    /**
     * Number of events still expected in the current round; while it is above zero, a new tap on
     * submit does nothing.
     */
    private var waitCount = 0
    /**
     * Counts failed photos in the current round; it is reset on each submit, so only the latest
     * round decides the outcome.
     */
    private var errorCount = 0
    private lateinit var postReceiptPresenter: PostReceiptPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_receipt)
        // Registers before any upload can start, so no event is missed; onDestroy unregisters.
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        // A missing extra comes back as null from the nullable cast and falls back to SG_MODE.
        postMode = (intent.getSerializableExtra("postMode") as PostMode?) ?: PostMode.SG_MODE
        // Photos whose file is gone would get no upload event, so they are left out here.
        pathList = Matisse.obtainPathResult(intent).filter { File(it).exists() }
        // onEvent handles only events whose className equals this class's simple name.
        postReceiptPresenter = PostReceiptPresenter(this, PostReceiptActivity::class)
    }

    private fun initView() {
        for (path in pathList) {
            val imageView = ImageView(this)
            // Each preview is full width, 200 dp tall, with a 10 dp gap above it.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(200f))
            params.topMargin = ConvertUtils.dp2px(10f)
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(this).load(File(path)).into(imageView)
            llPostReceiptPhotos.addView(imageView)
        }
    }

    private fun initEvent() {
        tbPostReceipt.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        tvPostReceiptSubmit.setOnClickListener {
            postPhotos()
        }
    }

    private fun postPhotos() {
        if (pathList.isEmpty()) {
            ToastUtils.showShort("请选择小票图片")
            return
        }
        // A round still in flight, or no connection, makes the tap return without sending
        // anything.
        if (waitCount > 0 || !isConnected()) {
            return
        }
        // Uploaded photos keep their index but have no path, so the presenter skips them.
        val list = ArrayList<ImageBean>()
        // Example: with 3 photos where index 1 went up earlier, the list is [p0, null, p2], so
        // indexes stay aligned with pathList.
        pathList.forEachIndexed { index, path ->
            list.add(ImageBean(if (uploadedSet.contains(index)) null else path))
        }
        // In that example 3 − 1 = 2 events are awaited.
        waitCount = pathList.size - uploadedSet.size
        errorCount = 0
        showLoading()
        postReceiptPresenter.postReceiptPhotos(list, postMode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.className != PostReceiptActivity::class.java.simpleName) {
            return
        }
        when (eventEntity.tag) {
            PostReceiptPresenter.POST_RECEIPT_PHOTO_SUCCESSFUL -> {
                // Recording the index makes the next submit skip this photo; a set ignores the
                // same index twice.
                uploadedSet.add(eventEntity.data.toString().toInt())
                onPhotoPosted()
            }
            PostReceiptPresenter.POST_RECEIPT_PHOTO_ERROR -> {
                // A failure records no index, so the photo keeps its path and is sent again on the
                // next submit.
                errorCount++
                onPhotoPosted()
            }
        }
    }

    private fun onPhotoPosted() {
        waitCount--
        if (waitCount > 0) {
            return
        }
        hideLoading()
        // All photos of the round went up: open the result screen and close this one. Otherwise
        // uploadedSet keeps the successes for the retry.
        if (errorCount == 0) {
            startActivity(Intent(this@PostReceiptActivity, PostReceiptResultActivity::class.java))
            finish()
        } else {
            ToastUtils.showShort("有小票上传失败，请重新提交")
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no event reaches a destroyed screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
