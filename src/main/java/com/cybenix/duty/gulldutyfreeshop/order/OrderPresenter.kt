/*
 * Loads the list of duty-free shops and submits a booking request, then reports each successful
 * reply on the default EventBus instead of returning it. Every event carries a fixed tag plus the
 * simple name of bindClass, so a screen only reacts to replies it asked for. order builds a sorted
 * parameter map, signs it with encrypt and sends the signature as a header next to the same
 * parameters. The loading indicator it shows is hidden in both the success and the error callback.
 */
package com.cybenix.duty.gulldutyfreeshop.order

import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.extension.encrypt
import com.cybenix.duty.gulldutyfreeshop.extension.hideLoading
import com.cybenix.duty.gulldutyfreeshop.extension.showLoading
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * bindClass must be a named class, because simpleName is null for anonymous classes and the !! in
 * the callbacks would throw.
 */
class OrderPresenter(var bindClass: KClass<*>) : BasePresenter() {
    companion object {
        /**
         * Subscribers compare these tag strings exactly, so renaming one breaks every screen that
         * listens for it.
         */
        const val DUTY_FREE_SHOP_LIST = "dutyFreeShopList"
        const val SUBSCRIBE_SUCCESSFUL = "subscribeSuccessful"
    }

    /**
     * No loading indicator here, and a failure only shows a toast and posts no event, so
     * subscribers simply never hear back.
     */
    fun postDutyFreeShopBean() {
        OkGo.get<List<DutyFreeShopBean>>(UrlConfig.DUTY_FREE_SHOP_LIST)
            .execute(object : AnalysisCallback<List<DutyFreeShopBean>>() {
                override fun onSuccess(response: List<DutyFreeShopBean>) {
                    EventBus.getDefault().post(TourEventEntity(DUTY_FREE_SHOP_LIST, response, bindClass.simpleName!!))
                }

                override fun onError(response: String?) {
                    ToastUtils.showShort("免税点列表请求失败")
                }

            })
    }

    fun order(arrive_at: String, leave_at: String, nation_flag: String, telephone: String, wechat: String, dutyfree_id: String? = null) {
        showLoading(this)
        // TreeMap keeps keys in alphabetical order whatever the insertion order, e.g. arrive_at,
        // dutyfree_id, leave_at, nation_flag, telephone, wechat.
        val treeMap = TreeMap<String, String>()
        treeMap["arrive_at"] = arrive_at
        treeMap["leave_at"] = leave_at
        treeMap["nation_flag"] = nation_flag
        treeMap["telephone"] = telephone
        treeMap["wechat"] = wechat
        // When dutyfree_id is null the key is left out entirely rather than sent as an empty
        // value.
        if (dutyfree_id != null) treeMap["dutyfree_id"] = dutyfree_id

        // The same map is signed and then sent as the params, so any parameter added after this
        // line would travel without being covered by the sign header.
        val signEncrypt = encrypt(this, treeMap)

        OkGo.post<SubscribeBean>(UrlConfig.SUBSCRIBE)
            .headers("sign", signEncrypt)
            .params(treeMap)
            .execute(object : AnalysisCallback<SubscribeBean>() {
                override fun onSuccess(response: SubscribeBean) {
                    hideLoading(this@OrderPresenter)
                    EventBus.getDefault().post(TourEventEntity(SUBSCRIBE_SUCCESSFUL, response, bindClass.simpleName!!))
                }

                override fun onError(response: String?) {
                    hideLoading(this@OrderPresenter)
                    // Shows whatever message the callback hands over, which may be null.
                    ToastUtils.showShort(response)
                }

            })
    }
}
