/*
 * Fetches the message list and a single message over HTTP with OkGo and reports each result as an
 * EventBus TourEventEntity rather than returning it. Each event carries one of the four companion
 * keys and the simple name of bindClass, so a subscriber can tell which screen the result is for.
 * Each request shows the loading indicator first and hides it in both the success and the error
 * callback.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.message

import android.text.TextUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.extension.hideLoading
import com.cybenix.duty.gulldutyfreeshop.extension.showLoading
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import kotlin.reflect.KClass

class MessagePresenter(var bindClass: KClass<*>) : BasePresenter() {

    /**
     * Event names placed in the first field of each posted TourEventEntity, one per request and
     * outcome.
     */
    companion object {
        const val GET_MESSAGE_LIST_SUCCESSFUL = "getMessageListSuccessful"
        const val GET_MESSAGE_LIST_ERROR = "getMessageListError"
        const val GET_MESSAGE_DETAIL_SUCCESSFUL = "getMessageDetailSuccessful"
        const val GET_MESSAGE_DETAIL_ERROR = "getMessageDetailError"
    }

    /**
     * Requests one page of messages; pageSize defaults to 10, and both values go as query
     * parameters.
     */
    fun getMessageList(page :Int,pageSize : Int = 10){
        showLoading()
        OkGo.get<List<MessageBean>>(UrlConfig.GET_MESSAGE_LIST)
            .params("page",page)
            .params("pageSize",pageSize)
            .execute(object : AnalysisCallback<List<MessageBean>>(){
                override fun onSuccess(response: List<MessageBean>) {
                    hideLoading()
                    var eventBusKey = bindClass.java.simpleName
                    var tourEventEntity = TourEventEntity(GET_MESSAGE_LIST_SUCCESSFUL,response,eventBusKey)
                    EventBus.getDefault().post(tourEventEntity)
                }

                // The error event is posted even when response is null or empty; only the toast is
                // skipped then.
                override fun onError(response : String?) {
                    hideLoading()
                    var eventBusKey = bindClass.java.simpleName
                    var tourEventEntity = TourEventEntity(GET_MESSAGE_LIST_ERROR,response,eventBusKey)
                    EventBus.getDefault().post(tourEventEntity)
                    if (!TextUtils.isEmpty(response)){
                        ToastUtils.showShort(response)
                    }
                }
            })
    }

    /**
     * The message id is built into the URL by UrlConfig, and the success event carries the single
     * MessageBean.
     */
    fun getMessageDetail(id : String) {
        showLoading()
        OkGo.get<MessageBean>(UrlConfig.getMessageDetail(id))
            .execute(object : AnalysisCallback<MessageBean>(){
                override fun onSuccess(response: MessageBean) {
                    hideLoading()
                    var eventBusKey = bindClass.java.simpleName
                    var tourEventEntity = TourEventEntity(GET_MESSAGE_DETAIL_SUCCESSFUL,response,eventBusKey)
                    EventBus.getDefault().post(tourEventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    var eventBusKey = bindClass.java.simpleName
                    var tourEventEntity = TourEventEntity(GET_MESSAGE_DETAIL_ERROR,response,eventBusKey)
                    EventBus.getDefault().post(tourEventEntity)
                    if (!TextUtils.isEmpty(response)){
                        ToastUtils.showShort(response)
                    }
                }
            })
    }


}
