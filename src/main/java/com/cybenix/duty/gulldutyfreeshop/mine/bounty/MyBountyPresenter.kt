/*
 * Wraps the bounty and withdrawal endpoints: each public method fires one OkGo request carrying
 * the user's token header and returns nothing. Results reach the screen only through EventBus as a
 * TourEventEntity that holds an event key from the companion, the payload or error text, and the
 * simple name of bindClass. Paged and withdrawal calls first build a sorted parameter map, sign it
 * with encrypt, and send the signature as a header beside the same map as params. Both callbacks
 * hide the loader, and the error callback also shows a toast when it has text.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.bounty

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
import com.cybenix.duty.gulldutyfreeshop.mine.gathering.PayBean
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * bindClass supplies the class name stamped on every posted event. Where KClass.simpleName!! is
 * used, an anonymous class (whose simpleName is null) makes the callback throw, so pass a named
 * class.
 */
class MyBountyPresenter(var bindClass: KClass<*>) : BasePresenter() {

    /**
     * Keys come in SUCCESSFUL/ERROR pairs, one pair per request. The rebate-user error value ends
     * in upper-case "ERROR", so subscribers must compare against the constant, not a retyped
     * string.
     */
    companion object {
        //我的赏金头部数据回调
        const val POST_MY_BOUNTY_HEAD_SUCCESSFUL = "postMyBountyHeadSuccessful"
        const val POST_MY_BOUNTY_HEAD_ERROR = "postMyBountyHeadError"

        //我的赏金-返佣明细
        const val POST_MY_BOUNTY_REBATE_DETAIL_SUCCESSFUL = "postMyBountyRebateDetailSuccessful"
        const val POST_MY_BOUNTY_REBATE_DETAIL_ERROR = "postMyBountyRebateDetailError"
        //我的赏金-返佣用户
        const val POST_MY_BOUNTY_REBATE_USER_SUCCESSFUL = "postMyBountyRebateUserSuccessful"
        const val POST_MY_BOUNTY_REBATE_USER_ERROR = "postMyBountyRebateUserERROR"

        //提现金额-提交提现
        const val POST_WITHDRAW_MONEY_SUCCESSFUL = "postWithdrawMoneySuccessful"
        const val POST_WITHDRAW_MONEY_ERROR = "postWithdrawMoneyError"

        //获取默认提现方式
        const val GET_DEFAULT_WITHDRAW_MONEY_TYPE_SUCCESSFUL = "getDefaultWithdrawMoneyTypeSuccessful"
        const val GET_DEFAULT_WITHDRAW_MONEY_TYPE_ERROR = "getDefaultWithdrawMoneyTypeError"

        //赏金-赏金记录列表
        const val GET_BOUNTY_RECORD_LIST_SUCCESSFUL = "getBountyRecordListSuccessful"
        const val GET_BOUNTY_RECORD_LIST_ERROR = "getBountyRecordListError"

    }

    /**
     *  我的赏金-头部数据
     */
    fun getMyBountyHeadData() {
        // Paired with hideLoading in both callbacks below, so the loader clears on either outcome.
        showLoading()
        OkGo.get<BountyHeadDataBean>(UrlConfig.myBountyHeadData)
            .headers("token", AppManager.userBean?.token)
            .execute(object : AnalysisCallback<BountyHeadDataBean>() {
                override fun onSuccess(response: BountyHeadDataBean) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_HEAD_SUCCESSFUL, response, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_HEAD_ERROR, response, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                    // TextUtils.isEmpty is true for null as well as "", so a toast appears only
                    // when there is an error message; the event above is posted either way.
                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })
    }

    /**
     * 我的赏金分页
     */
    fun getMyBountyList(page: String, pageSize: String) {
        showLoading()
        // TreeMap keeps keys sorted, so encrypt always sees them in the same order: for page="1"
        // and pageSize="10" it iterates page, then pageSize. The same map is sent as params, so
        // the signed values match the sent ones.
        val queryMap = TreeMap<String, String>()
        queryMap["page"] = page
        queryMap["pageSize"] = pageSize
        val sign = encrypt(queryMap)
        OkGo.get<List<BountyBean>>(UrlConfig.myBountyList)
            .headers("token", AppManager.userBean?.token)
            .headers("sign", sign)
            .params(queryMap)
            .execute(object : AnalysisCallback<List<BountyBean>>() {
                override fun onSuccess(response: List<BountyBean>) {
                    hideLoading()
                    // page.toInt() runs inside the callback, so a non-numeric page such as ""
                    // throws here, not at call time. The page number travels with the list so the
                    // receiver knows which page it got.
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_REBATE_DETAIL_SUCCESSFUL, response, bindClass.simpleName!!, page.toInt())
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_REBATE_DETAIL_ERROR, response, bindClass.simpleName!!, page.toInt())
                    EventBus.getDefault().post(eventEntity)
                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })
    }

    /**
     * 我的赏金-返佣用户分页
     */
    fun getMyBountyRebateUserList(page: String, pageSize: String) {
        //我的赏金-返佣用户分页
        val queryMap = TreeMap<String, String>()
        queryMap["page"] = page
        queryMap["pageSize"] = pageSize
        val sign = encrypt(queryMap)
        // Signed the same way as getMyBountyList, but sent as a POST.
        OkGo.post<List<BountyBean>>(UrlConfig.myBountyRebateUserList)
            .headers("token", AppManager.userBean?.token)
            .headers("sign", sign)
            .params(queryMap)
            .execute(object : AnalysisCallback<List<BountyBean>>() {
                override fun onSuccess(response: List<BountyBean>) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_REBATE_USER_SUCCESSFUL, response, bindClass.simpleName!!, page.toInt())
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_MY_BOUNTY_REBATE_USER_ERROR, response, bindClass.simpleName!!, page.toInt())
                    EventBus.getDefault().post(eventEntity)
                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })
    }

    /**
     * 提现金额-提交提现
     * 默认type=0
     */
    fun makeSureWithdrawMoney(amount: String, paymentAccount: String, type: String = "0") {
        showLoading()
        val queryMap = TreeMap<String, String>()
        queryMap["amount"] = amount
        queryMap["paymentAccount"] = paymentAccount
        // type defaults to "0"; the sorted map signs the keys in the order amount, paymentAccount,
        // type.
        queryMap["type"] = type

        val sign = encrypt(queryMap)
        OkGo.post<BountyRecordBean>(UrlConfig.POST_WITHDRAW_MONEY)
            .headers("token", AppManager.userBean?.token)
            .headers("sign", sign)
            .params(queryMap)
            .execute(object : AnalysisCallback<BountyRecordBean>() {
                override fun onSuccess(response: BountyRecordBean) {
                    hideLoading()
                    // java.simpleName yields a String (empty for anonymous classes) instead of
                    // throwing, unlike the simpleName!! calls above.
                    val eventEntity = TourEventEntity(POST_WITHDRAW_MONEY_SUCCESSFUL, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(POST_WITHDRAW_MONEY_ERROR, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)
                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })

    }

    /**
     * 获取默认提现方式和账号
     */
    fun getDefaultType() {
        showLoading()
        //获取默认方式和账号
        OkGo.get<PayBean>(UrlConfig.GET_DEFAULT_WITHDRAW_MONEY)
            .headers("token", AppManager.userBean?.token)
            .execute(object : AnalysisCallback<PayBean>() {
                override fun onSuccess(response: PayBean) {
                    hideLoading()
                    val eventEntity = TourEventEntity(GET_DEFAULT_WITHDRAW_MONEY_TYPE_SUCCESSFUL, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(GET_DEFAULT_WITHDRAW_MONEY_TYPE_ERROR, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)
                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })
    }

    /**
     * 赏金-赏金记录列表
     */
    fun getBountyRecordList(page: Int, pageSize: Int) {
        showLoading()
        val queryMap = TreeMap<String, String>()
        // Int arguments become strings before signing, so page 2 and pageSize 20 are signed as "2"
        // and "20".
        queryMap["page"] = page.toString()
        queryMap["pageSize"] = pageSize.toString()
        val sign = encrypt(queryMap)
        OkGo.get<List<BountyRecordBean>>(UrlConfig.GET_BOUNTY_RECORD_LIST)
            .headers("token", AppManager.userBean?.token)
            .headers("sign", sign)
            .params(queryMap)
            .execute(object : AnalysisCallback<List<BountyRecordBean>>() {
                override fun onSuccess(response: List<BountyRecordBean>) {
                    hideLoading()
                    // Unlike the other paged calls, no page number is attached to this event.
                    val eventEntity = TourEventEntity(GET_BOUNTY_RECORD_LIST_SUCCESSFUL, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)
                }

                override fun onError(response: String?) {
                    hideLoading()
                    val eventEntity = TourEventEntity(GET_BOUNTY_RECORD_LIST_ERROR, response, bindClass.java.simpleName)
                    EventBus.getDefault().post(eventEntity)

                    if (!TextUtils.isEmpty(response))
                        ToastUtils.showShort(response)
                }
            })
    }


}
