/*
 * Manages the signed-in user's payout accounts (bank card, Alipay, WeChat) over HTTP with OkGo,
 * listing, adding, editing and deleting them and sending the AppManager user token as a header on
 * each request. Write requests build their form fields in a TreeMap, pass that map to encrypt, and
 * send the result as a sign header alongside the fields. Results do not come back as return
 * values: callbacks post TourEventEntity objects on the default EventBus, tagged with the
 * companion constants and the bound class's simple name, so a screen must subscribe and match on
 * the tag. Failures mostly surface as toasts.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.gathering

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
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * bindClass is read only for its simple name, which every posted event carries; because of the !!,
 * a class with no simple name (such as an anonymous object) makes each callback throw.
 */
class GatheringPresenter(var bindClass: KClass<*>) : BasePresenter() {
    companion object {
        const val POST_ALL_PAY_METHOD_SUCCESSFUL = "postAllPayMethodSuccessful"
        const val EDIT_PAY_METHOD_SUCCESSFUL = "editPayMethodSuccessful"
        const val EDIT_PAY_METHOD_ERROR = "editPayMethodError"
        const val ADD_PAY_METHOD_SUCCESSFUL = "addPayMethodSuccessful"
        const val ADD_PAY_METHOD_ERROR = "addPayMethodError"
        const val DELETE_PAY_METHOD_SUCCESSFUL = "deletePayMethodSuccessful"
        const val DELETE_PAY_METHOD_ERROR = "deletePayMethodError"
    }

    /**
     * 获取支付列表
     */
    fun getPayList() {
        // Unsigned GET with only the token header; the parsed PayListBean is posted whole under
        // POST_ALL_PAY_METHOD_SUCCESSFUL.
        OkGo.get<PayListBean>(UrlConfig.POST_ALL_PAY_METHOD)
                .headers("token", AppManager.userBean?.token)
                .execute(object : AnalysisCallback<PayListBean>() {
                    override fun onSuccess(data: PayListBean) {
                        hideLoading()

                        EventBus.getDefault().post(TourEventEntity(POST_ALL_PAY_METHOD_SUCCESSFUL, data, bindClass.simpleName!!))
                    }

                    // On failure no event is posted, so a subscriber waiting for the list receives
                    // nothing; the toast is skipped when the message is null or empty.
                    override fun onError(message: String?) {
                        hideLoading()

                        if (!TextUtils.isEmpty(message)) {
                            ToastUtils.showShort(message)
                        }
                    }
                })
    }

    /**
     *新增支付方式
     * name 收款人真实姓名不能为空
     * is_default 是否设置为默认
     * alipay_no 支付宝收款账号
     * wechat_no 微信收款账号
     * bank_card_number 银行卡号
     * bank_opening 银行卡收款行
     */
    fun addPayMethod(name: String, is_default: String, alipay_no: String?=null, wechat_no: String?=null, bank_card_number: String?=null, bank_opening: String?=null) {
        // A missing name or is_default returns silently, with no request, no toast and no event.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(is_default)) {
            return
        }
        // A TreeMap iterates keys in ascending order whatever order they were put in; with every
        // field given, that is alipay_no, bank_card_number, bank_opening, is_default, name,
        // wechat_no.
        val params = TreeMap<String, String>()

        params["name"]=name
        params["is_default"]=is_default
        // A null optional field is left out of both the signed map and the request, while an empty
        // string is still signed and sent.
        if (alipay_no!=null){
            params["alipay_no"]=alipay_no
        }
        if (wechat_no!=null){
            params["wechat_no"]=wechat_no
        }
        if (bank_card_number!=null){
            params["bank_card_number"]=bank_card_number
        }
        if (bank_opening!=null){
            params["bank_opening"]=bank_opening
        }

        // The signature covers exactly the map that is then sent as form params, so a field added
        // to params after this line would be sent but not signed.
        val sign = encrypt(params)
        OkGo.post<String>(UrlConfig.POST_ALL_PAY_METHOD)
                .headers("token", AppManager.userBean?.token)
                .headers("sign", sign)
                .params(params)
                .execute(object : AnalysisCallback<String>() {
                    override fun onSuccess(data: String) {
                        ToastUtils.showShort("添加成功")
                        // Success posts the raw response string; failure toasts and also posts the
                        // message, which may be null, under ADD_PAY_METHOD_ERROR.
                        EventBus.getDefault().post(TourEventEntity(ADD_PAY_METHOD_SUCCESSFUL, data, bindClass.simpleName!!))
                    }

                    override fun onError(message: String?) {
                        ToastUtils.showShort(message)
                        EventBus.getDefault().post(TourEventEntity(ADD_PAY_METHOD_ERROR, message, bindClass.simpleName!!))
                    }
                })
    }

    /**
     *修改支付方式
     * id支付方式ID
     * name 收款人真实姓名不能为空
     * is_default 是否设置为默认
     * alipay_no 支付宝收款账号
     * wechat_no 微信收款账号
     * bank_card_number 银行卡号
     * bank_opening 银行卡收款行
     */
    fun editPayMethod(id: Int, name: String, is_default: String, alipay_no: String?=null, wechat_no: String?=null, bank_card_number: String?=null, bank_opening: String?=null) {
        // Same validation and parameter rules as addPayMethod; the id goes only into the URL path,
        // so it is not part of the signed map.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(is_default)) {
            return
        }
        val params = TreeMap<String, String>()

        params["name"]=name
        params["is_default"]=is_default
        if (alipay_no!=null){
            params["alipay_no"]=alipay_no
        }
        if (wechat_no!=null){
            params["wechat_no"]=wechat_no
        }
        if (bank_card_number!=null){
            params["bank_card_number"]=bank_card_number
        }
        if (bank_opening!=null){
            params["bank_opening"]=bank_opening
        }

        val sign = encrypt(params)
        // A PUT request whose response is parsed into a PayBean, which becomes the success
        // payload.
        OkGo.put<PayBean>(UrlConfig.getEditPayMethodUrl(id.toString()))
                .headers("token", AppManager.userBean?.token)
                .headers("sign", sign)
                .params(params)
                .execute(object : AnalysisCallback<PayBean>() {
                    override  fun onSuccess(data: PayBean) {
                        ToastUtils.showShort("修改成功")
                        EventBus.getDefault().post(TourEventEntity(EDIT_PAY_METHOD_SUCCESSFUL, data, bindClass.simpleName!!))
                    }

                    override fun onError(message: String?) {
                        ToastUtils.showShort(message)
                        EventBus.getDefault().post(TourEventEntity(EDIT_PAY_METHOD_ERROR, message, bindClass.simpleName!!))
                    }
                })
    }

    /**
     * An empty id returns before showLoading, so that path needs no hideLoading.
     */
    fun deletePayMethod(id: String) {
        if (TextUtils.isEmpty(id)) {
            return
        }

        showLoading()

        val params = TreeMap<String, String>()
        // The signed map holds only id, and the request sends that same single field directly
        // rather than passing the map.
        params["id"] = id
        val sign = encrypt(params)

        OkGo.post<String>(UrlConfig.DELETE_PAY_METHOD)
                .headers("token", AppManager.userBean?.token)
                .headers("sign", sign)
                .params("id", id)
                .execute(object : AnalysisCallback<String>() {
                    override fun onSuccess(data: String) {
                        hideLoading()

                        // The server's response string is used both as the toast text and as the
                        // event payload.
                        ToastUtils.showShort(data)
                        EventBus.getDefault().post(TourEventEntity(DELETE_PAY_METHOD_SUCCESSFUL, data, bindClass.simpleName!!))
                    }

                    // Failure hides loading and toasts but posts no event, unlike add and edit.
                    override fun onError(message: String?) {
                        hideLoading()

                        ToastUtils.showShort(message)
                    }
                })
    }

    /**
     * Unbinds an account from the list; the id alone names it, so this is deletePayMethod, and
     * type (a Constant) only tells which list the row came from.
     */
    fun deleteMethod(id: String, type: String) = deletePayMethod(id)
}
