/*
 * Sends the order-screen requests through OkGo and reports results by posting TourEventEntity
 * events on the default EventBus, not by returning values. Each event carries one of the
 * companion's tags plus bindClass's simple name, so a subscriber can tell which screen asked; list
 * and header events also carry the page. Signed requests gather parameters in a TreeMap, pass it
 * to encrypt for the sign header, then send the same map. Every request sends the current user's
 * token header.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.order

import android.text.TextUtils

import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.extension.encrypt
import com.cybenix.duty.gulldutyfreeshop.extension.hideLoading
import com.cybenix.duty.gulldutyfreeshop.extension.showLoading
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.OkGo

import java.util.TreeMap

import kotlin.reflect.KClass

import org.greenrobot.eventbus.EventBus

/**
 * bindClass.simpleName is forced with !!, so this must be a named class: an anonymous class has no
 * simple name and the callback would throw when a response arrives.
 */
class MyOrderPresenter(var bindClass: KClass<*>) : BasePresenter() {
    companion object {
        /**
         * These tags are the first argument of each posted TourEventEntity; subscribers match on
         * them to tell request and outcome apart.
         */
        const val POST_MY_ORDER_SUCCESSFUL = "postMyOrderSuccessful"
        const val POST_MY_ORDER_DETAIL_SUCCESSFUL = "postMyOrderDetailSuccessful"
        const val POST_MY_ORDER_TOP_INFO_SUCCESSFUL = "postMyOrderTopInfoSuccessful"
        const val POST_CANCEL_ORDER_SUCCESSFUL = "postCancelOrderSuccessful"

        const val POST_MY_ORDER_ERROR = "postMyOrderError"
        const val POST_MY_ORDER_DETAIL_ERROR = "postMyOrderDetailError"
        const val POST_MY_ORDER_TOP_INFO_ERROR = "postMyOrderTopInfoError"
    }

    /**
     * 订单列表
     * @param page 列表当前页
     * @param pageSize 列表大小
     * @param dateType 时间段 1 今日；2 本周；3 本月；4 自定义
     * @param status 状态 1 待付款; 2 待使用;3 已使用;4 失效;5 已退款
     * @param dutyfreeId 店铺ID
     * @param startTime  自定义起始时间 Y-m-d
     * @param endTime    自定义结束时间 Y-m-d
     */
    fun getMyOrder(
        dateType: String, status: String, dutyfreeId: String,
        page: String, pageSize: String = "5", startTime: String? = "", endTime: String? = ""
    ) {
        //请求参数
        var params = TreeMap<String, String>()
        // The keys go into a TreeMap, which iterates in sorted order (dateType, dutyfreeId,
        // endTime, page, pageSize, startTime, status). The map therefore reaches encrypt and the
        // request in one fixed order whatever order these lines use.
        params["dateType"] = dateType
        params["status"] = status
        params["dutyfreeId"] = dutyfreeId
        // A null start or end time becomes an empty string, because the map holds non-null String
        // values; both keys are sent even when empty.
        params["startTime"] = startTime ?: ""
        params["endTime"] = endTime ?: ""
        params["page"] = page
        params["pageSize"] = pageSize
        //加密码参数
        val sign = encrypt(this, params)
        // Expects a list of MyOrderBean from getMyOrderInfo() with no suffix; the detail request
        // reuses this URL with "/id" appended.
        OkGo.get<List<MyOrderBean>>(UrlConfig.getMyOrderInfo())
            .headers("token", AppManager.getUserBean()?.token)
            .headers("sign", sign)
            .params(params)
            .execute(object : AnalysisCallback<List<MyOrderBean>>() {

                override fun onSuccess(response: List<MyOrderBean>) {
                    hideLoading(this@MyOrderPresenter)
                    EventBus.getDefault().post(
                        TourEventEntity(
                            POST_MY_ORDER_SUCCESSFUL,
                            response,
                            bindClass.simpleName!!,
                            Integer.parseInt(page)
                        )
                    )
                }

                // Failure still posts an event tagged with the page, so the subscriber learns
                // which page failed; the message is toasted only when non-empty.
                override fun onError(response: String?) {
                    hideLoading(this@MyOrderPresenter)
                    EventBus.getDefault().post(
                        TourEventEntity(
                            POST_MY_ORDER_ERROR,
                            response,
                            bindClass.simpleName!!,
                            Integer.parseInt(page)
                        )
                    )
                    if (!TextUtils.isEmpty(response)) {
                        ToastUtils.showShort(response)
                    }
                }
            })
    }

    /**
     * 订单详情
     * @param id 订单Id
     */
    fun getMyOrderDetail(id: String) {
        // A blank id returns before any loading indicator or request, so no event is posted for
        // it.
        if (TextUtils.isEmpty(id)) return
        showLoading(this)

        // The id becomes a path segment, e.g. "42" requests getMyOrderInfo("/42"). This request
        // has no sign header and no parameters.
        OkGo.get<MyOrderBean>(UrlConfig.getMyOrderInfo("/$id"))
            .headers("token", AppManager.getUserBean()?.token)
            .execute(object : AnalysisCallback<MyOrderBean>() {

                override fun onSuccess(response: MyOrderBean) {
                    hideLoading(this@MyOrderPresenter)
                    EventBus.getDefault().post(
                        TourEventEntity(
                            POST_MY_ORDER_DETAIL_SUCCESSFUL,
                            response,
                            bindClass.simpleName!!
                        )
                    )
                }

                // Detail failures post no event; the only feedback is a toast, and only for a
                // non-empty message.
                override fun onError(response: String?) {
                    hideLoading(this@MyOrderPresenter)
                    if (!TextUtils.isEmpty(response)) {
                        ToastUtils.showShort(response)
                    }
                }
            })
    }

    /**
     * 订单首页头部信息
     * @param page 列表当前页
     * @param pageSize 列表大小
     * @param dateType 时间段 1 今日；2 本周；3 本月；4 自定义
     * @param status 状态 1 待付款; 2 待使用;3 已使用;4 失效;5 已退款
     * @param dutyfreeId 店铺ID
     */
    fun getMyOrderTopInfo(
        dateType: String, status: String,
        dutyfreeId: String, page: String, pageSize: String = "5"
    ) {
        // Unlike getMyOrder, no start or end time is sent here, only period, status, shop and
        // paging keys.
        var params = TreeMap<String, String>()
        params["dateType"] = dateType
        params["status"] = status
        params["dutyfreeId"] = dutyfreeId
        params["page"] = page
        params["pageSize"] = pageSize

        //加密码参数
        val sign = encrypt(this, params)

        OkGo.get<MyOrderTopInfoBean>(UrlConfig.GET_MY_ORDER_TOP_INFO)
            .headers("token", AppManager.getUserBean()?.token)
            .headers("sign", sign)
            .params(params)
            .execute(object : AnalysisCallback<MyOrderTopInfoBean>() {

                // Neither callback touches the loading indicator, since this request never shows
                // one.
                override fun onSuccess(response: MyOrderTopInfoBean) {

                    EventBus.getDefault().post(
                        TourEventEntity(
                            POST_MY_ORDER_TOP_INFO_SUCCESSFUL,
                            response,
                            bindClass.simpleName!!,
                            Integer.parseInt(page)
                        )
                    )
                }

                override fun onError(response: String?) {
                    // Failure posts no event and toasts the message without the empty check the
                    // other requests use.
                    ToastUtils.showShort(response)

                }
            })
    }

    /**
     * 取消订单订单
     * @param ids  "1,2"
     */
    fun postCancelOrder(ids: String) {
        // Loading is shown before signing and sending, and both callbacks hide it.
        showLoading(this)
        //请求参数
        val params = TreeMap<String, String>()
        // ids is one comma-separated string, e.g. "1,2" names orders 1 and 2 in a single request.
        params["ids"] = ids
        //加密码参数
        val sign = encrypt(this, params)

        // This is a POST, so the signed map goes out as form parameters instead of a query string.
        OkGo.post<MyCancelOrderBean>(UrlConfig.POST_CANCEL_ORDER)
            .headers("token", AppManager.getUserBean()?.token)
            .headers("sign", sign)
            .params(params)
            .execute(object : AnalysisCallback<MyCancelOrderBean>() {

                override fun onSuccess(response: MyCancelOrderBean) {
                    hideLoading(this@MyOrderPresenter)
                    EventBus.getDefault().post(
                        TourEventEntity(
                            POST_CANCEL_ORDER_SUCCESSFUL,
                            response,
                            bindClass.simpleName!!
                        )
                    )
                }

                // Cancel failures post no event; the caller learns of them only through the toast.
                override fun onError(response: String?) {
                    hideLoading(this@MyOrderPresenter)
                    ToastUtils.showShort(response)
                }
            })
    }


}
