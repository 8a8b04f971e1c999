/*
 * Loads and updates the signed-in member's profile and uploads an avatar over HTTP with OkGo,
 * sending the stored user's token header on every request. Nothing is returned to callers. On
 * success each request posts a TourEventEntity on the default EventBus, tagged with an event name
 * and the simple name of bindClass, so that subscribers can pick out replies meant for their own
 * screen. Failures show the server message as a short toast. postAvatar shows the loading
 * indicator, and getMemberInfo hides it on both success and error.
 */
package com.cybenix.duty.gulldutyfreeshop.mine

import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.base.BasePresenter
import com.cybenix.duty.gulldutyfreeshop.extension.encrypt
import com.cybenix.duty.gulldutyfreeshop.extension.hideLoading
import com.cybenix.duty.gulldutyfreeshop.extension.showLoading
import com.cybenix.duty.gulldutyfreeshop.http.UrlConfig
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * The simple name of bindClass is the tag on every posted event, and the `!!` throws if the class
 * has no simple name, such as an anonymous object.
 */
class MinePresenter(var bindClass: KClass<*>) : BasePresenter() {

    companion object {
//        修改用户信息成功
        const val POST_MEMBER_INFO_SUCCESSFUL: String = "postMemberInfoSuccessful"
        /**
         * The payload for this event is the raw string the avatar upload returns, not a UserBean.
         */
        const val POST_AVATAR_SUCCESSFUL: String = "postAvatarSuccessful"
    }

    /**
    1.登录时加载用户信息
    2.信息完善后，加载用户信息
     */
    fun getMemberInfo(isForLogin: Boolean = false) {
        OkGo.get<UserBean>(UrlConfig.getMemberInfoUrl())
            .headers("token", AppManager.getUserBean()?.token).execute(
                object : AnalysisCallback<UserBean>() {
                    override fun onSuccess(response: UserBean) {
                        hideLoading()
                        // AppManager is refreshed before the event is posted, so subscribers that
                        // read AppManager see the new profile.
                        AppManager.initInfo(response)

                        // The flag only decides the event name: "loginSuccessful" for the login
                        // flow and POST_MEMBER_INFO_SUCCESSFUL otherwise, with the same payload
                        // either way.
                        if (isForLogin) {
                            EventBus.getDefault()
                                .post(
                                    TourEventEntity(
                                        "loginSuccessful",
                                        response,
                                        bindClass.simpleName!!
                                    )
                                )
                        } else {
                            EventBus.getDefault()
                                .post(
                                    TourEventEntity(
                                        POST_MEMBER_INFO_SUCCESSFUL,
                                        response,
                                        bindClass.simpleName!!
                                    )
                                )
                        }
                    }

                    // Hides loading as well, so a failed fetch never leaves the indicator on
                    // screen.
                    override fun onError(response: String?) {
                        hideLoading()
                        ToastUtils.showShort(response)
                    }

                })
    }

    /**
    参数均可为空，只提交不为空的字段
     */
    fun postMemberInfo(
        username: String? = null,
        nation_flag: String? = null,
        mobile: String? = null
    ) = run {

        // TreeMap keeps keys in sorted order (mobile, nation_flag, username), so the same set of
        // fields always reaches encrypt and the request in one order. Null arguments are skipped,
        // and if all three are null an empty map is still signed and sent.
        val params = TreeMap<String, String>()
        username?.let { params.put("username", it) }
        nation_flag?.let { params.put("nation_flag", it) }
        mobile?.let { params.put("mobile", it) }

        // The sign is computed from the finished map that is sent as the body, so every field must
        // be added before this line.
        val sign = encrypt(params)

        // Uses PUT on the same URL that getMemberInfo reads with GET.
        OkGo.put<UserBean>(UrlConfig.getMemberInfoUrl())
            .headers("token", AppManager.getUserBean()?.token)
            .headers("sign", sign)
            .params(params)
            .execute(object : AnalysisCallback<UserBean>() {
                // AppManager is not updated here, and the returned UserBean reaches only the event
                // subscribers.
                override fun onSuccess(response: UserBean) {
                    ToastUtils.showShort("修改成功")

                    EventBus.getDefault()
                        .post(
                            TourEventEntity(
                                POST_MEMBER_INFO_SUCCESSFUL,
                                response,
                                bindClass.simpleName!!
                            )
                        )
                }

                override fun onError(response: String?) {
                    ToastUtils.showShort(response)
                }

            })
    }

    fun postAvatar(file: File) {
        // Returns before showLoading, so a missing file shows a toast but no indicator.
        if (!file.exists()) {
            ToastUtils.showShort("图片不存在")
            return
        }
        showLoading()
        // Sends the file as the multipart field "avatar".
        OkGo.post<String>(UrlConfig.POST_AVATAR)
            .headers("token", AppManager.getUserBean()?.token)
            .isMultipart(true)
            .params("avatar", file)
            .execute(object : AnalysisCallback<String>() {
                override fun onSuccess(response: String) {
                    EventBus.getDefault()
                        .post(
                            TourEventEntity(
                                POST_AVATAR_SUCCESSFUL,
                                response,
                                bindClass.simpleName!!
                            )
                        )
                }

                override fun onError(response: String?) {
                    hideLoading()
                    ToastUtils.showShort(response)
                }

            })
    }
}
