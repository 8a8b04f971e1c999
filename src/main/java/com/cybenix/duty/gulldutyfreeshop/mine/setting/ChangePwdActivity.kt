/*
 * Lets the logged-in user change their password: the title bar's right button reads three fields,
 * checks them locally and, if the device is online, sends the old and new passwords to
 * LoginPresenter along with the stored user's nation flag and mobile. The outcome arrives later as
 * an EventBus event, and only a "changePwdSuccessful" event carrying this class's simple name
 * closes the screen. The bus registration made during onCreate is undone in onDestroy, so the
 * subscription lasts as long as the activity.
 */
package com.cybenix.duty.gulldutyfreeshop.mine.setting

import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.isRightFormat4Pwd
import com.cybenix.duty.baseutils.widget.ClearableEditText
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.OnRightClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.login.LoginPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangePwdActivity : BaseActivity() {
    /**
     * Set in initData with this activity's class, and onEvent keeps only events whose className
     * equals this class's simple name.
     */
    lateinit var loginPresenter: LoginPresenter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        // initData runs before initEvent, so loginPresenter is assigned before any click can reach
        // changePwd.
        initData()
        initView()
        initEvent()
    }

    private fun initEvent() {
        findViewById<TitleBar>(R.id.tbChangePwd).setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        findViewById<TitleBar>(R.id.tbChangePwd).setOnRightClickListener(object : OnRightClickListener {
            override fun onClick() {
                changePwd()
            }

        })
    }

    private fun changePwd() {
        val oldPwd = findViewById<ClearableEditText>(R.id.edtChangePwdOldPwd).text.toString()
        val newPwd = findViewById<ClearableEditText>(R.id.edtChangePwdNewPwd).text.toString()
        val newPwdAgain = findViewById<ClearableEditText>(R.id.edtChangePwdNewPwdAgain).text.toString()
        // The old password is checked only by length, 6 to 20 characters inclusive: 5 characters
        // fail and 20 pass. The new password must pass isRightFormat4Pwd, and the repeat only has
        // to equal it.
        if (oldPwd.length < 6 || oldPwd.length > 20 || !newPwd.isRightFormat4Pwd()) {
            ToastUtils.showShort("请输入正确的密码格式")
            return
        }
        if (newPwd != newPwdAgain) {
            ToastUtils.showShort("两次输入的密码不一致")
            return
        }
        // When offline nothing is sent, and this method shows no toast.
        if (isConnected(this@ChangePwdActivity)) {

            // userBean may be null, and then null nation flag and mobile values are passed on.
            val userBean = AppManager.userBean
            val nationFlags = userBean?.nation_flag
            val phoneNum = userBean?.mobile
            loginPresenter.changePwd(nationFlags, phoneNum, newPwd, newPwdAgain, oldPwd, 1)
        }
    }

    private fun initData() {
        EventBus.getDefault().register(this)
        loginPresenter = LoginPresenter(ChangePwdActivity::class)
    }

    private fun initView() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        // Both the tag and the class name must match, so success events meant for other screens
        // are ignored.
        if (eventEntity.tag == "changePwdSuccessful" && eventEntity.className == ChangePwdActivity::class.simpleName)
            finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
