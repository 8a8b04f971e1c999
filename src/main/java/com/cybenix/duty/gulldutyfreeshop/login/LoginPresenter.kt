/*
 * Runs the account HTTP calls and reports each outcome as an EventBus event: verification codes,
 * code or password login, WeChat OAuth login, registration, password change and reset, and invite
 * codes. Each method puts its form fields in a TreeMap, passes that map to encrypt for the "sign"
 * header, sends it with OkGo and handles the reply in an AnalysisCallback. Successful logins store
 * the user through AppManager before posting a TourEventEntity tagged with a companion constant
 * and, in all but one case, bindClass's simple name. Most failures toast the server text.
 * changePwd and sign chain into postInviteCode once a token exists.
 */
package com.cybenix.duty.gulldutyfreeshop.login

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
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import com.lzy.okgo.OkGo
import org.greenrobot.eventbus.EventBus
import java.util.TreeMap
import kotlin.reflect.KClass

/**
 * bindClass's simpleName is the third argument of every event except SIGN_SUCCESSFUL; the !!
 * throws when the class has no simple name, for example an anonymous class.
 */
class LoginPresenter(var bindClass: KClass<*>) : BasePresenter() {
    /**
     * Event tags placed in TourEventEntity; XIAONENG_LOGIN, XIAONENG_EXIT, EXIT,
     * VERIFY_INVITE_CODE_IS_ERROR, GET_VERIFY_CODE_VERIFY_ERROR, LOGIN_ERROR's sibling tags and
     * the like are only tags here, and several of them (for example EXIT) are never posted by this
     * class.
     */
    companion object {
        //获取验证码验证成功
        const val GET_VERIFY_CODE_VERIFY_SUCCESSFUL = "getVerifyCodeVerifySuccessful"
        /**
         * Posted by getVerificationCode when is_exists is "1", alongside or instead of the plain
         * success tag.
         */
        const val GET_VERIFY_CODE_VERIFY_SUCCESSFUL_FOR_FORGET_PWD = "getVerifyCodeVerifySuccessful4ForgetPwd"
        //获取验证码验证错误
        const val GET_VERIFY_CODE_VERIFY_ERROR = "getVerifyCodeVerifyError"
        //登录成功
        const val LOGIN_SUCCESSFUL = "loginSuccessful"
        //需要完善手机号
        const val NEED_TO_SIGN_PHONE_NUM = "needToSignPhoneNum"
        //微信登录成功
        const val LOGIN_WX_SUCCESSFUL = "LoginWXSuccessful"
        //修改手机号验证码校验成功，发送设置新手机号的验证码
        const val CHANGE_PHONE_NUM_VERIFY_CODE_SUCCESSFUL = "changePhoneNumVerifyCodeSuccessful"
        //设置新手机号验证码校验成功
        const val SET_PHONE_NUM_VERIFY_CODE_SUCCESSFUL = "setPhoneNumVerifyCodeSuccessful"
        //注册验证码校验成功
        const val SIGN_VERIFY_CODE_SUCCESSFUL = "signVerifyCodeSuccessful"
        //微信登录验证码校验成功
        const val LOGIN_WX_VERIFY_CODE_SUCCESSFUL = "loginWXVerifyCodeSuccessful"
        //修改密码成功
        const val CHANGE_PWD_SUCCESSFUL = "changePwdSuccessful"
        //忘记密码验证码校验成功
        const val FORGET_PWD_VERIFY_CODE_SUCCESSFUL = "forgetPwdVerifyCodeSuccessful"
        //密码重置成功
        const val RESET_PWD_SUCCESSFUL = "reSetPwdSuccessful"
        //密码重置失败
        const val RESET_PWD_ERROR = "reSetPwdError"
        //用户还未注册
        const val USER_NO_REGISTER = "userNoRegister"
        //登录失败
        const val LOGIN_ERROR = "verifyCodeError"
        //注册成功
        const val SIGN_SUCCESSFUL = "sign_successful"
        //小能登录
        const val XIAONENG_LOGIN = "xiaoneng_login"
        //小能退出
        const val XIAONENG_EXIT = "xiaoneng_exit"
        //退出登录
        const val EXIT = "user_exit"
        //邀请码不正确
        const val VERIFY_INVITE_CODE_IS_ERROR="verifyInviteCodeIsError"
        //邀请码正确
        const val VERIFY_INVITE_CODE_IS_RIGHT="verifyInviteCodeIsRight"
    }

    /**
     * is_unique为"1"时，成功后发送GET_VERIFY_CODE_VERIFY_SUCCESSFUL；
     * is_exists为"1"时，成功后发送GET_VERIFY_CODE_VERIFY_SUCCESSFUL_FOR_FORGET_PWD
     */
    fun getVerificationCode(nation_flag: String, mobile: String, is_unique: String = "0", is_exists: String = "0") {
        // TreeMap keeps the fields in sorted key order, so encrypt and the request both see
        // nation_flag, is_exists, is_unique, mobile in that fixed order.
        val params = TreeMap<String, String>()
        params.put("nation_flag", nation_flag)
        params.put("mobile", mobile)
        params.put("is_unique", is_unique)
        params.put("is_exists",is_exists)
        val sign = encrypt(this, params)

        val postRequest = OkGo.post<UserBean>(UrlConfig.GET_VERIFICATION_CODE)
                .headers("sign", sign) //
                .params(params)


        // Both flags are checked separately: with both "1" two events are posted, with both "0"
        // (the defaults) success posts nothing.
        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {
                if ("1" == is_unique) {
                    // Unlike verifyPostCode, this event carries the whole UserBean response as its
                    // payload.
                    val eventEntity = TourEventEntity<UserBean>(GET_VERIFY_CODE_VERIFY_SUCCESSFUL, response, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                }
                if ("1" == is_exists) {
                    val eventEntity = TourEventEntity<UserBean>(GET_VERIFY_CODE_VERIFY_SUCCESSFUL_FOR_FORGET_PWD, response, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                }
            }

            override fun onError(result: String?) {
                // Errors only toast; no event is posted, so listeners are not told of a failed
                // send.
                ToastUtils.showShort(result)
            }
        })
    }

    /**
     * Response body type for verifyPostCode; the success events carry the mobile argument, not
     * these fields.
     */
    class VerifyReBean {
        var nation_flag: String? = null
        var mobile: String? = null
    }


    /**
     * Checks a received code; viewType alone decides which success tag is posted.
     */
    fun verifyPostCode(nation_flag: String, mobile: String, code: String, viewType: LoginActivity.ViewType) {
        val params = TreeMap<String, String>()
        params.put("nation_flag", nation_flag)
        params.put("mobile", mobile)
        params.put("code", code)
        val sign = encrypt(this, params)
        val postRequest = OkGo.post<VerifyReBean>(UrlConfig.VERIFY_CODE)
                .headers("sign", sign) //
                .params(params)
        postRequest.execute(object : AnalysisCallback<VerifyReBean>() {
            override fun onSuccess(response: VerifyReBean) {
                // Each listed ViewType maps to exactly one tag, and any other ViewType falls to
                // the else branch, so a correct code then posts nothing.
                when (viewType) {
                    LoginActivity.ViewType.SIGN -> {
                        val eventEntity = TourEventEntity<String?>(SIGN_VERIFY_CODE_SUCCESSFUL, mobile, bindClass.simpleName!!)
                        EventBus.getDefault().post(eventEntity)
                    }
                    LoginActivity.ViewType.LOGIN_WX -> {
                        val eventEntity = TourEventEntity<String?>(LOGIN_WX_VERIFY_CODE_SUCCESSFUL, mobile, bindClass.simpleName!!)
                        EventBus.getDefault().post(eventEntity)
                    }

                    LoginActivity.ViewType.CHANGE_PHONE_NUM -> {
                        val eventEntity = TourEventEntity<String?>(CHANGE_PHONE_NUM_VERIFY_CODE_SUCCESSFUL, mobile, bindClass.simpleName!!)
                        EventBus.getDefault().post(eventEntity)
                    }
                    LoginActivity.ViewType.SET_PHONE_NUM -> {
                        val eventEntity = TourEventEntity<String?>(SET_PHONE_NUM_VERIFY_CODE_SUCCESSFUL, mobile, bindClass.simpleName!!)
                        EventBus.getDefault().post(eventEntity)
                    }
                    LoginActivity.ViewType.FORGET_PWD -> {
                        val eventEntity = TourEventEntity<String?>(FORGET_PWD_VERIFY_CODE_SUCCESSFUL, mobile, bindClass.simpleName!!)
                        EventBus.getDefault().post(eventEntity)
                    }
                    else -> {}
                }


            }

            override fun onError(result: String?) {
                ToastUtils.showShort(result)
            }
        })
    }


    /**
     * With isAutoLogin true the loading indicator and toasts are skipped, but the stored user and
     * the LOGIN_SUCCESSFUL event are the same.
     */
    fun login(nation_flag: String, mobile: String, code: String?, password: String?, type: String = "1", isAutoLogin: Boolean = false
    ) {
        if (!isAutoLogin)
            showLoading(this@LoginPresenter)
        val params = TreeMap<String, String>()
        params.put("nation_flag", nation_flag)
        params.put("mobile", mobile)
        // code and password are each sent only when non-null, so one call shape serves both code
        // login and password login.
        password?.let {
            params.put("password", it)
        }
        code?.let {
            params.put("code", it)
        }
        // type is sent as given, "1" by default.
        params.put("type", type)
        val sign = encrypt(this, params)

        val postRequest = OkGo.post<UserBean>(UrlConfig.LOGIN)
                .headers("sign", sign)
                .params(params)


        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {

                // The request's nation_flag, mobile and password are copied onto the response
                // before saving, so AppManager.initInfo receives them even if the server reply
                // lacks them.
                nation_flag?.let {
                    response.nation_flag = it
                }
                mobile?.let {
                    response.mobile = it
                }
                password?.let {
                    response.password = it
                }
                //保存用户名和密码
                AppManager.initInfo(response)
                if (!isAutoLogin) {
                    hideLoading(this@LoginPresenter)
                    ToastUtils.showShort("登录成功")
                }
                // LOGIN_SUCCESSFUL carries the mobile string, not the UserBean.
                val eventEntity = TourEventEntity(LOGIN_SUCCESSFUL, mobile, bindClass.simpleName!!)
                EventBus.getDefault().post(eventEntity)

            }

            // Code "1023" hides the indicator, posts USER_NO_REGISTER and returns false; "1003"
            // and every other code return true.
            override fun extReturn(errorCode: String): Boolean {
                if ("1023" == errorCode) {
                    if (!isAutoLogin) hideLoading(this@LoginPresenter)
                    val eventEntity = TourEventEntity<Any>(USER_NO_REGISTER, null, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                    return false
                }
                if ("1003" == errorCode) {
                    return true
                }
                return true
            }

            override fun onError(result: String?) {
                if (!isAutoLogin) {
                    hideLoading(this@LoginPresenter)
                    // An empty or null message shows no toast; during auto-login nothing is shown
                    // at all.
                    if(!TextUtils.isEmpty(result)){
                        ToastUtils.showShort(result)
                    }
                }
            }
        })
    }

    /**
     * Reads the user by id with the token header; for id 42 the URL is CHECK_HAS_PWD followed by
     * "42?expand=has_password".
     */
    fun checkHasPwd(id: Int, token: String?, mobile: String = "") {
        val postRequest = OkGo.get<UserBean>(UrlConfig.CHECK_HAS_PWD + id + "?expand=has_password")
                .headers("token", token)
        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {
                // hideLoading runs in both outcomes, though this method never calls showLoading
                // itself.
                hideLoading(this@LoginPresenter)
                // Only has_password equal to 0 counts as no password; any other value saves the
                // user and reports a login.
                if (response.has_password == 0) {
                    //用户没有密码
                    val eventEntity = TourEventEntity<Any>(USER_NO_REGISTER, null, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                } else {
                    AppManager.initInfo(response)
                    val eventEntity = TourEventEntity(LOGIN_SUCCESSFUL, mobile, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                    ToastUtils.showShort("登录成功")
                }

            }

            override fun onError(result: String?) {
                hideLoading(this@LoginPresenter)
                // Failure posts LOGIN_ERROR with a null payload as well as toasting the message.
                val eventEntity = TourEventEntity<String?>(LOGIN_ERROR, null, bindClass.simpleName!!)
                EventBus.getDefault().post(eventEntity)
                ToastUtils.showShort(result)
            }
        })
    }

    /**
     * type selects what success means: 0 a login, 1 a password change, 2 a reset; it only picks
     * the event and is not sent to the server.
     */
    fun changePwd(nation_flag: String?, mobile: String?, password: String?, password_ensure: String?, password_old: String? = null,
                  type: Int = 0, inviteCode: String = "") {
        val params = TreeMap<String, String>()
        // Each field is sent only when non-null, so a change sends password_old while a reset can
        // omit it.
        nation_flag?.let {
            params.put("nation_flag", it)
        }

        mobile?.let {
            params.put("mobile", it)
        }

        password?.let {
            params.put("password", it)
        }

        password_ensure?.let {
            params.put("password_ensure", it)
        }
        password_old?.let {
            params.put("password_old", it)
        }
        val sign = encrypt(this@LoginPresenter, params)

        showLoading(this@LoginPresenter)
        OkGo.post<String>(UrlConfig.SET_CHANGE_PWD)
                .headers("sign", sign)
                .params(params)
                .execute(object : AnalysisCallback<String>() {
                    override fun onSuccess(response: String) {
                        hideLoading(this@LoginPresenter)
                        // Non-null request values are written onto the bean from
                        // AppManager.getUserBean(); if that is null, the safe calls skip the
                        // writes and saveUserInfo receives null.
                        var userBean=AppManager.getUserBean()
                        nation_flag?.let {
                            userBean?.nation_flag = it
                        }
                        mobile?.let {
                            userBean?.mobile = it
                        }
                        password?.let {
                            userBean?.password = it
                        }

                        AppManager.saveUserInfo(userBean)
                        // A type other than 0, 1 or 2 saves the user but posts no event and shows
                        // no toast.
                        when (type) {

                            0 -> {
                                //登陆成功
                                val eventEntity = TourEventEntity(LOGIN_SUCCESSFUL, mobile, bindClass.simpleName!!)
                                EventBus.getDefault().post(eventEntity)
                                ToastUtils.showShort("登录成功")
                                // The invite code is submitted only when it is non-empty and the
                                // stored user already has a token, since postInviteCode needs the
                                // token header to submit rather than verify.
                                if (!TextUtils.isEmpty(inviteCode)&&!TextUtils.isEmpty(userBean?.token)) {
                                    postInviteCode(inviteCode,userBean?.token?:"")
                                }
                            }
                            1 -> {
                                //修改密码成功
                                ToastUtils.showShort(response)
                                val eventEntity = TourEventEntity(CHANGE_PWD_SUCCESSFUL, mobile, bindClass.simpleName!!)
                                EventBus.getDefault().post(eventEntity)

                            }
                            2 -> {
                                //重置密码成功
                                ToastUtils.showShort(response)
                                val eventEntity = TourEventEntity(RESET_PWD_SUCCESSFUL, mobile, bindClass.simpleName!!)
                                EventBus.getDefault().post(eventEntity)
                            }
                        }

                    }

                    override fun onError(result: String?) {
                        hideLoading(this@LoginPresenter)
                        ToastUtils.showShort(result)
                        // Only a failed reset posts an event; a failed login or change only
                        // toasts.
                        if (type == 2) {
                            //重置密码失败
                            val eventEntity = TourEventEntity(RESET_PWD_ERROR, mobile, bindClass.simpleName!!)
                            EventBus.getDefault().post(eventEntity)

                        }
                    }

                })


    }

    /**
     * 提交邀请码
     */
    fun postInviteCode(invite_code: String, token:String="") {

        val params = TreeMap<String, String>()
        params.put("invite_code", invite_code)
        val sign = encrypt(this, params)

        val postRequest = OkGo.post<String>(UrlConfig.POST_INVITE_CODE)
        postRequest.headers("sign", sign)
        // The token header is added only when a token is present, and both headers are set before
        // params and execute.
        if(!TextUtils.isEmpty(token)){
            postRequest.headers("token", token)
        }
        postRequest.params(params)
        postRequest.execute(object : AnalysisCallback<String>() {
            override fun onSuccess(response: String) {
            if(TextUtils.isEmpty(token)){//验证邀请码
                val eventEntity = TourEventEntity(VERIFY_INVITE_CODE_IS_RIGHT, "", bindClass.simpleName!!)
                EventBus.getDefault().post(eventEntity)
            }
            }
            override fun onError(result: String?) {
                // hideLoading runs on error only, and the error toast appears only in the check
                // mode; a failed submission after login or registration is silent.
                hideLoading(this@LoginPresenter)
                if(TextUtils.isEmpty(token)) {//验证邀请码
                    ToastUtils.showShort(result)
                }
            }
        })




    }


    /**
     * Registers a user; as with changePwd, null fields are left out of the request while type is
     * always sent.
     */
    fun sign(nation_flag: String?, mobile: String?, password: String?, password_ensure: String?, type: String = "1", inviteCode: String = "") {
        showLoading(this@LoginPresenter)

        val params = TreeMap<String, String>()
        nation_flag?.let { nationFlag ->
            params.put("nation_flag", nationFlag)
        }
        mobile?.let { mobile ->
            params.put("mobile", mobile)
        }
        password?.let { password ->
            params.put("password", password)
        }
        password_ensure?.let { passWordEnsure ->
            params.put("password_ensure", passWordEnsure)
        }

        params.put("type", type)

        val sign = encrypt(this@LoginPresenter, params)

        val postRequest = OkGo.post<UserBean>(UrlConfig.SIGN)
                .headers("sign", sign)
                .params(params)


        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {

                hideLoading(this@LoginPresenter)
                //保存用户名和密码
                AppManager.initInfo(response)
                val userBean = AppManager.getUserBean() ?: UserBean()


                nation_flag?.let {
                    userBean.nation_flag = it
                }

                mobile?.let {
                    userBean.mobile = it
                }

                password?.let {
                    userBean.password = it
                }

                // SIGN_SUCCESSFUL is posted with empty payload and empty class name, then
                // LOGIN_SUCCESSFUL with mobile and bindClass's name, in that order.
                val eventEntity = TourEventEntity(SIGN_SUCCESSFUL, "", "")
                EventBus.getDefault().post(eventEntity)
                val loginEventEntity = TourEventEntity(LOGIN_SUCCESSFUL, mobile, bindClass.simpleName!!)
                EventBus.getDefault().post(loginEventEntity)
                ToastUtils.showShort("注册成功")
                // Same condition as in changePwd: a non-empty invite code and a token on the user
                // bean.
                if (!TextUtils.isEmpty(inviteCode)&&!TextUtils.isEmpty(userBean.token)) {
                    postInviteCode(inviteCode,userBean.token?:"")
                }
            }

            override fun onError(result: String?) {
                hideLoading(this@LoginPresenter)
                ToastUtils.showShort(result)
            }
        })


    }

    /**
     * 微信登录
     */
    fun loginByWx(union_id: String, type_oauth: String = "wechat") {

        val params = TreeMap<String, String>()
        params.put("union_id", union_id)
        params.put("type_oauth", type_oauth)


        val sign = encrypt(this, params)

        val postRequest = OkGo.post<UserBean>(UrlConfig.LOGIN_OAUTH)
                .headers("sign", sign)
                .params(params)

        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {
                AppManager.initInfo(response)

                // LOGIN_WX_SUCCESSFUL carries the full UserBean, so listeners get the account data
                // directly.
                val eventEntity = TourEventEntity(LOGIN_WX_SUCCESSFUL, response, bindClass.simpleName!!)
                EventBus.getDefault().post(eventEntity)
                ToastUtils.showShort("登录成功")
            }

            override fun extReturn(errorCode: String): Boolean {
                // "1014" posts NEED_TO_SIGN_PHONE_NUM with an empty payload; every code, including
                // 1014, returns true.
                if ("1014" == errorCode) {
                    val eventEntity = TourEventEntity<Any>(NEED_TO_SIGN_PHONE_NUM, "", bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                }
                return true

            }

            override fun onError(result: String?) {
                ToastUtils.showShort(result)
            }
        })
    }

    /**
     * 微信登录并完善手机号
     */
    fun loginByWxAndPhoneNum(union_id: String, username: String, avatar: String, nation_flag: String, mobile: String, type_member: String = "1", type_oauth: String = "wechat"
    ) {

        val params = TreeMap<String, String>()
        params.put("union_id", union_id)
        params.put("username", username)
        params.put("avatar", avatar)
        params.put("nation_flag", nation_flag)
        params.put("mobile", mobile)
        params.put("type_member", type_member)
        params.put("type_oauth", type_oauth)


        val sign = encrypt(this, params)

        val postRequest = OkGo.post<UserBean>(UrlConfig.LOGIN_OAUTH_PHONE_NUM)
                .headers("sign", sign)
                .params(params)

        postRequest.execute(object : AnalysisCallback<UserBean>() {
            override fun onSuccess(response: UserBean) {

                // The toast is shown before the user is stored and the event is posted.
                ToastUtils.showShort("登录成功")

                //保存用户名和密码
                AppManager.initInfo(response)
                val eventEntity = TourEventEntity(LOGIN_SUCCESSFUL, mobile, bindClass.simpleName!!)
                EventBus.getDefault().post(eventEntity)


            }

            override fun extReturn(errorCode: String): Boolean {
                // "1023" posts USER_NO_REGISTER; unlike login, false is returned for every code,
                // not only 1023.
                if ("1023" == errorCode) {
                    val eventEntity = TourEventEntity<Any>(USER_NO_REGISTER, null, bindClass.simpleName!!)
                    EventBus.getDefault().post(eventEntity)
                }
                return false

            }

            override fun onError(result: String?) {
                ToastUtils.showShort(result)
            }
        })
    }

}
