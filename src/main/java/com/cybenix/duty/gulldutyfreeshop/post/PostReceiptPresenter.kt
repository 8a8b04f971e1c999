/*
 * Uploads receipt photos. Each image in the list is compressed on its own with Luban into the
 * app's internal data directory. It is then posted as a multipart "picture" field, with the user's
 * token as a header, to the SG or MG receipt URL chosen by the post mode. Results come back only
 * as EventBus events carrying the image's list index and the bound class's simple name, so
 * subscribers can match outcomes to images and screens. A missing file, a compression error or an
 * empty URL shows a toast but posts no event.
 */
package com.cybenix.duty.gulldutyfreeshop.post

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.OkGo
import java.io.File
import kotlin.reflect.KClass
import org.greenrobot.eventbus.EventBus
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * The bound class's simpleName is sent with each event, and the !! means a class with no simple
 * name throws when a result arrives.
 */
class PostReceiptPresenter(var context: Context, var bindClass: KClass<*>) : BasePresenter() {

    companion object {
        const val POST_RECEIPT_PHOTO_SUCCESSFUL = "postReceiptPhotoSuccessful"
        const val POST_RECEIPT_PHOTO_ERROR = "postReceiptPhotoError"
    }

    /**
     * The index becomes the position reported in events; for example, a failure on the third image
     * posts an error event with "2".
     */
    fun postReceiptPhotos(list: ArrayList<ImageBean>, postMode: PostMode) {
        list.forEachIndexed { index, imageBean ->
            compressImg(index, imageBean, postMode)
        }
    }

    private fun compressImg(position: Int, imageBean: ImageBean, postMode: PostMode) {
        val imagePath = imageBean.path
        // A null path is dropped silently, with no toast and no event.
        if (imagePath == null) {
            return
        }
        val filePath: File = File(imagePath)
        if (!filePath.exists()) {
            ToastUtils.showShort("选中图片不存在")
            return
        }
        // ignoreBy(512) sets the size in KB below which Luban leaves a file as it is, and the
        // filter also passes over empty paths.
        Luban.with(context).load(imagePath)
                .ignoreBy(512)
                // GIFs are left uncompressed
                .setTargetDir(PathUtils.getInternalAppDataPath()).filter { path -> !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")) }.setCompressListener(object : OnCompressListener {
                    override fun onStart() {

                    }

                    override fun onSuccess(file: File) {
                        Log.d("tag_ypf_imgText", "上传小票，压缩后的图片大小为： ${FileUtils.getSize(file)}")
                        postReceiptPhoto(position, file, postMode)
                    }

                    override fun onError(e: Throwable) {
                        ToastUtils.showShort("图片处理失败")
                    }
                }).launch()
    }

    private fun postReceiptPhoto(position: Int, file: File, postMode: PostMode) {
        // The when covers both modes, so a new PostMode value needs its own branch here.
        val postUrl = when (postMode) {
            PostMode.SG_MODE -> UrlConfig.POST_SG_RECEIPT_PHOTO
            PostMode.MG_MODE -> UrlConfig.POST_MG_RECEIPT_PHOTO
        }
        if (TextUtils.isEmpty(postUrl)) {
            ToastUtils.showShort("未获取用户上传模式")
            return
        }
        OkGo.post<PostReceiptResultBean>(postUrl).isMultipart(true)
                .headers("token", AppManager.userBean?.token)
                .params("picture", file)
                .execute(object : AnalysisCallback<PostReceiptResultBean>() {
                    override fun onError(response: String?) {
                        if (response != null) {
                            ToastUtils.showShort(response)
                        }
                        // The error event is posted even when the response text is null.
                        EventBus.getDefault().post(TourEventEntity(POST_RECEIPT_PHOTO_ERROR, position.toString(), bindClass.simpleName!!))
                    }

                    override fun onSuccess(response: PostReceiptResultBean) {
                        EventBus.getDefault().post(TourEventEntity(POST_RECEIPT_PHOTO_SUCCESSFUL, position.toString(), bindClass.simpleName!!))
                    }
                })
    }
}
