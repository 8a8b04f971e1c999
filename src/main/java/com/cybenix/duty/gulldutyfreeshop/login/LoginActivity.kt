/*
 * The log-in screen. With viewType LOGIN (the default) it logs in with phone and password or with
 * phone and an SMS code, and links to sign-up, the forgotten-password flow and WeChat log-in. With
 * any other viewType (FORGET_PWD, LOGIN_WX, SET_PHONE_NUM, ...) it only asks for a phone number,
 * sends a code for that flow and hands on to InputVerificationActivity. Replies come from
 * LoginPresenter and LauncherPresenter as EventBus events; any "loginSuccessful" closes the screen.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.launcher.LauncherPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

/**
 * Registers on EventBus in onCreate and unregisters in onDestroy. The mode fields viewType and
 * isCodeLogin drive initView, submit and onEvent, and initView runs again each time one of them
 * changes.
 */
class LoginActivity : BaseActivity() {
    /**
     * Which flow a login, verification or password screen serves; passed as the extra "viewType"
     * (and "inputVerificationViewType" to InputVerificationActivity).
     */
    enum class ViewType : Serializable {
        /**
         * initView's title when has one branch per value and no else, so a new value also needs
         * its own title there or that when stops compiling.
         */
        LOGIN, SIGN, LOGIN_WX, CHANGE_PHONE_NUM, SET_PHONE_NUM, FORGET_PWD
    }

    companion object {
        /**
         * Sends a code for the flow: SIGN and SET_PHONE_NUM need a number that is not registered
         * yet (is_unique), FORGET_PWD and CHANGE_PHONE_NUM a registered one (is_exists); a log-in
         * or WeChat bind takes either, and then the presenter posts no event.
         */
        fun sendVerificationCode(loginPresenter: LoginPresenter, nationFlag: String, mobile: String, viewType: ViewType) {
            when (viewType) {
                ViewType.SIGN, ViewType.SET_PHONE_NUM -> loginPresenter.getVerificationCode(nationFlag, mobile, is_unique = "1")
                ViewType.FORGET_PWD, ViewType.CHANGE_PHONE_NUM -> loginPresenter.getVerificationCode(nationFlag, mobile, is_exists = "1")
                else -> loginPresenter.getVerificationCode(nationFlag, mobile)
            }
        }
    }

    /**
     * Starts as LOGIN and is replaced by the intent extra in initData. It can switch to LOGIN_WX
     * at run time on NEED_TO_SIGN_PHONE_NUM, and initView, submit and onEvent all read it again
     * each time.
     */
    var viewType = ViewType.LOGIN
    /**
     * Flipped by tvLoginSwitch. It selects which log-in row initView shows and which login call
     * submit makes.
     */
    private var isCodeLogin = false
    /**
     * Makes checkHasPwd run at most once per code log-in. submit clears it before each code
     * log-in, and the first LOGIN_SUCCESSFUL sets it.
     */
    private var isPwdChecked = false
    /**
     * The default pattern is a 1 followed by exactly ten digits, so 13812345678 passes and
     * 1381234567 fails. Picking an area in the picker replaces it with that entry's mobile_regexp.
     */
    var phoneNumRegex = "^1\\d{10}$"
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var pvOptions: OptionsPickerView<String>
    /**
     * Kept so onDestroy can cancel a running countdown.
     */
    private var countDownTimer: CountDownTimer? = null
    // The WeChat user, kept for the bind-phone step that follows "needToSignPhoneNum".
    private var wxUnionId = ""
    private var wxNickName = ""
    private var wxAvatar = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Registration comes before initEvent, so the POST_NATION_FLAGS reply to the fetch started
        // there can reach onEvent.
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        // A missing or null extra falls back to LOGIN.
        viewType = (intent.getSerializableExtra("viewType") as ViewType?) ?: ViewType.LOGIN
        // onEvent's className checks expect this presenter's events to carry LoginActivity's
        // simple name.
        loginPresenter = LoginPresenter(LoginActivity::class)
    }

    /**
     * Rebuilds every mode-dependent view from viewType and isCodeLogin. For example, with
     * FORGET_PWD both input rows, the links and the WeChat entry are gone, and the button asks for
     * a code.
     */
    private fun initView() {
        val isLogin = viewType == ViewType.LOGIN
        tbLogin.setTitle(when (viewType) {
            ViewType.LOGIN -> "登录"
            ViewType.SIGN -> "注册"
            ViewType.LOGIN_WX -> "绑定手机号"
            ViewType.CHANGE_PHONE_NUM -> "修改手机号"
            ViewType.SET_PHONE_NUM -> "输入新手机号"
            ViewType.FORGET_PWD -> "忘记密码"
        })
        // At most one of the password and code rows is shown, and neither is shown outside LOGIN.
        rlLoginPwd.visibility = if (isLogin && !isCodeLogin) View.VISIBLE else View.GONE
        rlLoginCode.visibility = if (isLogin && isCodeLogin) View.VISIBLE else View.GONE
        llLoginLinks.visibility = if (isLogin) View.VISIBLE else View.GONE
        tvLoginWx.visibility = if (isLogin) View.VISIBLE else View.GONE
        tvLoginSwitch.text = if (isCodeLogin) "密码登录" else "验证码登录"
        tvLoginSubmit.text = if (isLogin) "登录" else "获取验证码"
    }

    private fun initEvent() {
        tbLogin.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })

        // A selection shows "+" and the chosen entry's number, and it switches the phone check to
        // that entry's pattern.
        pvOptions = OptionsPickerBuilder(this@LoginActivity, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                val nationFlags = AppManager.nationFlagsList[options1]
                tvLoginAreaNum.text = "+${nationFlags.number}"
                phoneNumRegex = nationFlags.mobile_regexp
            }
        }).setTitleText("请选择")
                .setContentTextSize(20)
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0)
                .setBgColor(resources.getColor(R.color.themeDivider))
                .setTitleBgColor(resources.getColor(R.color.themeDivider))
                .setTitleColor(Color.BLACK)
                .setCancelColor(Color.BLACK)
                .setSubmitColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .build()
        // When the list is still empty, the picker is filled later by POST_NATION_FLAGS in
        // onEvent. Until then, tapping the area code only shows a toast.
        if (AppManager.nationFlagsList.isNotEmpty()) {
            pvOptions.setPicker(AppManager.getStringByNationFlags(AppManager.nationFlagsList))
        } else {
            LauncherPresenter(LoginActivity::class).getNationFlags()
        }
        tvLoginAreaNum.setOnClickListener {
            if (AppManager.nationFlagsList.isNotEmpty()) {
                pvOptions.show()
            } else {
                ToastUtils.showShort("未获取国家区号，请稍后重试")
            }
        }

        // Only the visible row changes; typed text stays in both fields.
        tvLoginSwitch.setOnClickListener {
            isCodeLogin = !isCodeLogin
            initView()
        }
        tvLoginGetCode.setOnClickListener {
            // A code for log-in needs neither check, so the presenter posts no event for it.
            if (isRightPhoneNum() && isConnected()) {
                loginPresenter.getVerificationCode(getAreaNum(), edtLoginPhoneNum.text.toString())
                // The countdown starts as soon as the request is sent, whatever its reply. It
                // disables the button for 60 s.
                startCountDown()
            }
        }
        tvLoginSubmit.setOnClickListener {
            submit()
        }
        tvLoginSign.setOnClickListener {
            startActivity(Intent(this@LoginActivity, SignActivity::class.java))
        }
        tvLoginForgetPwd.setOnClickListener {
            val intent = Intent(this@LoginActivity, LoginActivity::class.java)
            intent.putExtra("viewType", ViewType.FORGET_PWD)
            startActivity(intent)
        }
        tvLoginWx.setOnClickListener {
            loginByWx()
        }
    }

    /**
     * Strips the plus sign for the server, so "+44" becomes "44".
     */
    private fun getAreaNum(): String = tvLoginAreaNum.text.toString().replace("+", "")

    /**
     * Shows one toast and returns false when the field is empty or the text fails the current
     * phoneNumRegex; otherwise returns true.
     */
    private fun isRightPhoneNum(): Boolean {
        val phoneNum = edtLoginPhoneNum.text.toString()
        if (phoneNum.isEmpty()) {
            ToastUtils.showShort("请输入手机号")
            return false
        }
        if (!RegexUtils.isMatch(phoneNumRegex, phoneNum)) {
            ToastUtils.showShort("请输入正确的手机号格式")
            return false
        }
        return true
    }

    /**
     * Outside LOGIN this only requests a code. InputVerificationActivity opens on the success
     * event, or at once for LOGIN_WX. In LOGIN mode it logs in by code or by password.
     */
    private fun submit() {
        if (!isRightPhoneNum()) {
            return
        }
        val phoneNum = edtLoginPhoneNum.text.toString()
        if (viewType != ViewType.LOGIN) {
            if (isConnected()) {
                sendVerificationCode(loginPresenter, getAreaNum(), phoneNum, viewType)
                // No event follows the code for a WeChat bind.
                if (viewType == ViewType.LOGIN_WX) {
                    start2InputVerification()
                }
            }
            // This return keeps the non-login flows from ever reaching the log-in calls below.
            return
        }
        if (isCodeLogin) {
            val code = edtLoginCode.text.toString()
            if (code.isEmpty()) {
                ToastUtils.showShort("请输入验证码")
                return
            }
            if (isConnected()) {
                isPwdChecked = false
                // A code log-in sends the code with no password, plus SettingPwdActivity's
                // code-login type as a string.
                loginPresenter.login(getAreaNum(), phoneNum, code, null, SettingPwdActivity.VERIFY_CODE_LOGIN.toString())
            }
        } else {
            val pwd = edtLoginPwd.text.toString()
            if (pwd.isEmpty()) {
                ToastUtils.showShort("请输入密码")
                return
            }
            if (isConnected()) {
                // A password log-in passes no type. Because isCodeLogin is false, its
                // LOGIN_SUCCESSFUL closes the screen directly.
                loginPresenter.login(getAreaNum(), phoneNum, null, pwd)
            }
        }
    }

    /**
     * WeChat authorisation through the share SDK; its user's union id then logs in with LoginPresenter.loginByWx.
     */
    private fun loginByWx() {
        val wechat = ShareSDK.getPlatform(Wechat.NAME)
        wechat.platformActionListener = object : PlatformActionListener {
            // The union id, nickname and avatar fields and the toasts are handled inside
            // runOnUiThread.
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                runOnUiThread {
                    // Missing keys become empty strings, and an empty union id counts as a failed
                    // log-in.
                    wxUnionId = res?.get("unionid")?.toString() ?: ""
                    wxNickName = res?.get("nickname")?.toString() ?: ""
                    wxAvatar = res?.get("headimgurl")?.toString() ?: ""
                    if (wxUnionId.isEmpty()) {
                        ToastUtils.showShort("微信登录失败")
                    } else if (isConnected()) {
                        loginPresenter.loginByWx(wxUnionId)
                    }
                }
            }

            // A cancelled authorisation leaves the screen as it was.
            override fun onCancel(platform: Platform?, action: Int) {
            }

            override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {
                runOnUiThread { ToastUtils.showShort("微信登录失败") }
            }
        }
        // This starts the authorisation; the outcome arrives in the listener set above.
        wechat.showUser(null)
    }

    private fun startCountDown() {
        tvLoginGetCode.isEnabled = false
        // The timer runs 60000 ms with ticks every 1000 ms. Integer division truncates, so 59999
        // ms left shows "59s".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvLoginGetCode.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                tvLoginGetCode.isEnabled = true
                tvLoginGetCode.text = "获取验证码"
            }
        }.start()
    }

    /**
     * Passes the area code without "+", the typed number, the current flow and the WeChat fields,
     * which stay empty unless WeChat authorisation filled them. finish removes this screen, so
     * going back skips it.
     */
    private fun start2InputVerification() {
        val intent = Intent(this@LoginActivity, InputVerificationActivity::class.java)
        intent.putExtra("nationFlags", getAreaNum())
        intent.putExtra("phoneNum", edtLoginPhoneNum.text.toString())
        intent.putExtra("inputVerificationViewType", viewType)
        intent.putExtra("wxUnionId", wxUnionId)
        intent.putExtra("wxNickName", wxNickName)
        intent.putExtra("wxAvatar", wxAvatar)
        startActivity(intent)
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.tag == LoginPresenter.LOGIN_SUCCESSFUL) {
            // A code log-in asks once more whether the user has a password; without one the user
            // sets it first (userNoRegister).
            val userBean = AppManager.userBean
            // Only a first code log-in from this screen's own presenter, with a known user,
            // triggers the password check. The next LOGIN_SUCCESSFUL finds isPwdChecked true and
            // closes the screen.
            if (eventEntity.className == LoginActivity::class.java.simpleName && isCodeLogin && !isPwdChecked && userBean != null) {
                isPwdChecked = true
                // The loading view is hidden again in the USER_NO_REGISTER branch.
                showLoading()
                loginPresenter.checkHasPwd(userBean.id, userBean.token, edtLoginPhoneNum.text.toString())
            } else {
                finish()
            }
            return
        }
        if (eventEntity.className != LoginActivity::class.java.simpleName) {
            return
        }
        when (eventEntity.tag) {
            // Fills the picker once the flags fetched in initEvent arrive.
            LauncherPresenter.POST_NATION_FLAGS -> pvOptions.setPicker(AppManager.getStringByNationFlags(AppManager.nationFlagsList))
            LoginPresenter.USER_NO_REGISTER -> {
                hideLoading()
                // After a code log-in, the user goes to set a password in SettingPwdActivity with
                // viewType LOGIN. After a password log-in, the user goes to sign-up. This screen
                // stays open in both cases.
                if (isCodeLogin) {
                    val intent = Intent(this@LoginActivity, SettingPwdActivity::class.java)
                    intent.putExtra("viewType", ViewType.LOGIN)
                    intent.putExtra("nation_flag", getAreaNum())
                    intent.putExtra("mobile", edtLoginPhoneNum.text.toString())
                    startActivity(intent)
                } else {
                    ToastUtils.showShort("该手机号未注册，请先注册")
                    startActivity(Intent(this@LoginActivity, SignActivity::class.java))
                }
            }
            // Either tag opens verification only in the code-sending flows; in LOGIN mode it is
            // ignored.
            LoginPresenter.GET_VERIFY_CODE_VERIFY_SUCCESSFUL, LoginPresenter.GET_VERIFY_CODE_VERIFY_SUCCESSFUL_FOR_FORGET_PWD -> {
                if (viewType != ViewType.LOGIN) {
                    start2InputVerification()
                }
            }
            LoginPresenter.LOGIN_WX_SUCCESSFUL -> finish()
            LoginPresenter.NEED_TO_SIGN_PHONE_NUM -> {
                // The WeChat user has no phone number yet: this screen turns into the bind step.
                viewType = ViewType.LOGIN_WX
                // After the redraw, submit sends a code and opens verification straight away,
                // carrying the stored WeChat fields.
                initView()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops the timer from writing to views after the screen is destroyed.
        countDownTimer?.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
