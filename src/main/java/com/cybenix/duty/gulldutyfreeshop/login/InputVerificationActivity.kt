/*
 * Takes the SMS code that the previous screen had sent to "nationFlags"/"phoneNum" and checks it
 * with LoginPresenter.verifyPostCode for the flow in "inputVerificationViewType". Each flow's
 * verified event leads on: sign-up and forgotten password to SettingPwdActivity, WeChat to the
 * bind-phone log-in, a phone change first to the new number (LoginActivity with SET_PHONE_NUM) and
 * then to MinePresenter.postMemberInfo. The code can be sent again once a minute.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.MinePresenter
import kotlinx.android.synthetic.main.activity_input_verification.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Stays registered on EventBus from onCreate to onDestroy. Every presenter reply reaches onEvent,
 * which then filters by tag and className.
 */
class InputVerificationActivity : BaseActivity() {
    lateinit var nationFlags: String
    lateinit var phoneNum: String
    var viewType = LoginActivity.ViewType.SIGN
    /**
     * Built with this class, so its replies carry this screen's simple name as className, which is
     * the name onEvent accepts.
     */
    private lateinit var loginPresenter: LoginPresenter
    /**
     * Kept so a restarted countdown or onDestroy can cancel the running timer. Otherwise two
     * timers would both write to the resend label.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_verification)
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        // A missing extra becomes "", which still goes into the label and into every request.
        nationFlags = intent.getStringExtra("nationFlags") ?: ""
        phoneNum = intent.getStringExtra("phoneNum") ?: ""
        // A missing viewType extra falls back to sign-up.
        viewType = (intent.getSerializableExtra("inputVerificationViewType") as LoginActivity.ViewType?) ?: LoginActivity.ViewType.SIGN
        loginPresenter = LoginPresenter(InputVerificationActivity::class)
    }

    private fun initView() {
        tvInputVerificationPhone.text = "验证码已发送至 +$nationFlags $phoneNum"
        // The previous screen has just sent a code.
        startCountDown()
    }

    private fun initEvent() {
        tbInputVerification.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        // The label is disabled while the countdown runs, so a resend can happen at most once a
        // minute. When isConnected() is false, nothing is sent and the timer does not restart.
        tvInputVerificationResend.setOnClickListener {
            if (isConnected()) {
                // The same viewType is passed, so the new code belongs to the same flow as the
                // first one.
                LoginActivity.sendVerificationCode(loginPresenter, nationFlags, phoneNum, viewType)
                startCountDown()
            }
        }
        tvInputVerificationNext.setOnClickListener {
            val code = edtInputVerificationCode.text.toString()
            // An empty code only shows a toast and is never sent.
            if (code.isEmpty()) {
                ToastUtils.showShort("请输入验证码")
            } else if (isConnected()) {
                loginPresenter.verifyPostCode(nationFlags, phoneNum, code, viewType)
            }
        }
    }

    private fun startCountDown() {
        tvInputVerificationResend.isEnabled = false
        countDownTimer?.cancel()
        // Runs for 60000 ms with a tick each 1000 ms. With 42,500 ms left, integer division gives
        // 42, so the label shows "42s后重新发送".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvInputVerificationResend.text = "${millisUntilFinished / 1000}s后重新发送"
            }

            override fun onFinish() {
                tvInputVerificationResend.isEnabled = true
                tvInputVerificationResend.text = "重新发送"
            }
        }.start()
    }

    /**
     * Passes on the verified number and the flow. finish() keeps the back button from returning to
     * the code entry.
     */
    private fun start2SettingPwd(type: LoginActivity.ViewType) {
        val intent = Intent(this@InputVerificationActivity, SettingPwdActivity::class.java)
        intent.putExtra("viewType", type)
        intent.putExtra("nation_flag", nationFlags)
        intent.putExtra("mobile", phoneNum)
        startActivity(intent)
        finish()
    }

    /**
     * Delivered on the main thread, so the handler may change views and start activities.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        // Runs before the className filter, so loading events addressed to any screen still show
        // or hide the dialog here.
        super.onEvent(eventEntity)
        // Closes this screen whatever className the event carries, so a log-in that completes
        // elsewhere also removes it.
        if (eventEntity.tag == LoginPresenter.LOGIN_SUCCESSFUL) {
            finish()
            return
        }
        // Every later case answers only replies addressed to this screen.
        if (eventEntity.className != InputVerificationActivity::class.java.simpleName) {
            return
        }
        when (eventEntity.tag) {
            LoginPresenter.SIGN_VERIFY_CODE_SUCCESSFUL -> start2SettingPwd(LoginActivity.ViewType.SIGN)
            LoginPresenter.FORGET_PWD_VERIFY_CODE_SUCCESSFUL -> start2SettingPwd(LoginActivity.ViewType.FORGET_PWD)
            LoginPresenter.LOGIN_WX_VERIFY_CODE_SUCCESSFUL -> {
                // The WeChat details come from this screen's own intent extras; missing ones are
                // sent as "".
                loginPresenter.loginByWxAndPhoneNum(intent.getStringExtra("wxUnionId") ?: "", intent.getStringExtra("wxNickName") ?: "",
                        intent.getStringExtra("wxAvatar") ?: "", nationFlags, phoneNum)
            }
            // The bound number has no account yet: it gets one by setting a password.
            LoginPresenter.USER_NO_REGISTER -> start2SettingPwd(LoginActivity.ViewType.LOGIN)
            // The current number is verified. The new number is then entered on LoginActivity in
            // SET_PHONE_NUM mode.
            LoginPresenter.CHANGE_PHONE_NUM_VERIFY_CODE_SUCCESSFUL -> {
                val intent = Intent(this@InputVerificationActivity, LoginActivity::class.java)
                intent.putExtra("viewType", LoginActivity.ViewType.SET_PHONE_NUM)
                startActivity(intent)
                finish()
            }
            LoginPresenter.SET_PHONE_NUM_VERIFY_CODE_SUCCESSFUL -> {
                // A fresh MinePresenter bound to this class, so POST_MEMBER_INFO_SUCCESSFUL comes
                // back to this handler.
                MinePresenter(InputVerificationActivity::class).postMemberInfo(nation_flag = nationFlags, mobile = phoneNum)
            }
            MinePresenter.POST_MEMBER_INFO_SUCCESSFUL -> {
                // The local user copy changes only after the server has accepted the new number.
                // With no userBean, both writes are skipped.
                AppManager.userBean?.nation_flag = nationFlags
                AppManager.userBean?.mobile = phoneNum
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Cancelling stops onTick from touching the views of a destroyed activity. Unregistering
        // ends event delivery to it.
        countDownTimer?.cancel()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
