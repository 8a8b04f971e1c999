/*
 * Fetches the QR data over HTTP and reports the outcome on EventBus instead of returning it. Each
 * event is tagged with the bound class's simple name, so only the matching screen reacts.
 */
package com.cybenix.duty.gulldutyfreeshop.service

import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import kotlin.reflect.KClass

/**
 * bindClass only labels events; the presenter holds no reference to the screen itself.
 */
class ServicePresenter(var bindClass: KClass<*>) : BasePresenter() {

    companion object {
        const val POST_QRCODE_IMG_SUCCESSFUL = "postQrCodeImgSuccessful"
        const val POST_QRCODE_IMG_ERROR = "postQrCodeImgError"
    }

    fun postQrCodeImg() {
        OkGo.get<QrCodeBean>(UrlConfig.POST_QRCODE_IMG).execute(object : AnalysisCallback<QrCodeBean>() {
            override fun onSuccess(response: QrCodeBean) {
                EventBus.getDefault().post(TourEventEntity(POST_QRCODE_IMG_SUCCESSFUL, response, bindClass.simpleName!!))
            }

            override fun onError(response: String?) {
                // The error event carries null data, so subscribers must check the tag before
                // casting the payload.
                EventBus.getDefault().post(TourEventEntity(POST_QRCODE_IMG_ERROR, null, bindClass.simpleName!!))
            }
        })
    }
}
