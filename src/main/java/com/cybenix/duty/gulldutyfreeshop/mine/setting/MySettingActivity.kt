/*
 * The signed-in user's settings: the profile from AppManager.userBean, a new avatar (picked with
 * the image selector, uploaded with MinePresenter.postAvatar, then the member info is fetched
 * again), the nickname (postMemberInfo), a new phone number (a code to the current number, then
 * InputVerificationActivity with CHANGE_PHONE_NUM), the password (ChangePwdActivity) and log-out
 * (AppManager.exit()).
 */
package com.cybenix.duty.gulldutyfreeshop.mine.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.extension.openImageSelect
import com.cybenix.duty.gulldutyfreeshop.login.InputVerificationActivity
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.login.LoginPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import com.cybenix.duty.gulldutyfreeshop.mine.MinePresenter
import com.zhihu.matisse.Matisse
import kotlinx.android.synthetic.main.activity_my_setting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Both presenters are tagged with this class, and onEvent drops every event carrying another class
 * name.
 */
class MySettingActivity : BaseActivity() {
    companion object {
        /**
         * onActivityResult matches the image selector's result by this code.
         */
        const val REQUEST_CODE_CHOOSE_AVATAR = 555
    }

    private lateinit var minePresenter: MinePresenter
    private lateinit var loginPresenter: LoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_setting)
        EventBus.getDefault().register(this)
        minePresenter = MinePresenter(MySettingActivity::class)
        loginPresenter = LoginPresenter(MySettingActivity::class)
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // The phone number may have changed on the verification screens.
        showUser()
    }

    /**
     * Does nothing when no user is stored. An empty avatar, or one that fails to load, shows the
     * default image, and an empty name shows a placeholder. A missing area code or number becomes
     * an empty string, so area "44" with no mobile shows "+44 ".
     */
    private fun showUser() {
        val userBean = AppManager.userBean ?: return
        if (TextUtils.isEmpty(userBean.avatar)) {
            imgMySettingAvatar.setImageResource(R.mipmap.touxiang)
        } else {
            Glide.with(this).load(userBean.avatar).error(R.mipmap.touxiang).into(imgMySettingAvatar)
        }
        tvMySettingNickName.text = if (TextUtils.isEmpty(userBean.username)) "未设置" else userBean.username
        tvMySettingPhone.text = "+${userBean.nation_flag ?: ""} ${userBean.mobile ?: ""}"
    }

    private fun initEvent() {
        tbMySetting.setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })
        rlMySettingAvatar.setOnClickListener {
            // The picked image returns in onActivityResult under REQUEST_CODE_CHOOSE_AVATAR.
            openImageSelect(this@MySettingActivity, REQUEST_CODE_CHOOSE_AVATAR, 1)
        }
        rlMySettingNickName.setOnClickListener {
            // The dialog starts with the current name. The new name is trimmed, so a blank entry
            // is refused with a toast.
            val editText = EditText(this@MySettingActivity)
            editText.setText(AppManager.userBean?.username ?: "")
            AlertDialog.Builder(this@MySettingActivity)
                    .setTitle("修改昵称")
                    .setView(editText)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定") { _, _ ->
                        val name = editText.text.toString().trim()
                        if (name.isEmpty()) {
                            ToastUtils.showShort("请输入昵称")
                        } else if (isConnected()) {
                            // On success the reply arrives as POST_MEMBER_INFO_SUCCESSFUL, which
                            // updates the stored name and avatar.
                            minePresenter.postMemberInfo(username = name)
                        }
                    }
                    .show()
        }
        rlMySettingPhone.setOnClickListener {
            val userBean = AppManager.userBean
            // Both the area code and the number must be stored, or the tap does nothing and shows
            // no toast. The !! below relies on this check.
            if (userBean?.nation_flag != null && userBean.mobile != null && isConnected()) {
                // A code goes to the current number first; the event opens the verification screen.
                LoginActivity.sendVerificationCode(loginPresenter, userBean.nation_flag!!, userBean.mobile!!, LoginActivity.ViewType.CHANGE_PHONE_NUM)
            }
        }
        rlMySettingChangePwd.setOnClickListener {
            startActivity(Intent(this@MySettingActivity, ChangePwdActivity::class.java))
        }
        tvMySettingExit.setOnClickListener {
            // Clears the session through AppManager, then closes this screen.
            AppManager.exit()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_CODE_CHOOSE_AVATAR && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first chosen path is used, and an empty result stops here.
            val path = Matisse.obtainPathResult(data).firstOrNull() ?: return
            if (isConnected()) {
                minePresenter.postAvatar(File(path))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.className != MySettingActivity::class.java.simpleName) {
            return
        }
        when (eventEntity.tag) {
            // Fetching the member info again brings the new avatar (and hides the loading view).
            MinePresenter.POST_AVATAR_SUCCESSFUL -> minePresenter.getMemberInfo()
            MinePresenter.POST_MEMBER_INFO_SUCCESSFUL -> {
                // Only username and avatar are copied into the stored user; its other fields keep
                // their values.
                val data = eventEntity.data as UserBean
                AppManager.userBean?.username = data.username
                AppManager.userBean?.avatar = data.avatar
                showUser()
            }
            // Opens the change-number verification with the stored area code and number once a
            // code request from this screen succeeds.
            LoginPresenter.GET_VERIFY_CODE_VERIFY_SUCCESSFUL_FOR_FORGET_PWD -> {
                val intent = Intent(this@MySettingActivity, InputVerificationActivity::class.java)
                intent.putExtra("nationFlags", AppManager.userBean?.nation_flag)
                intent.putExtra("phoneNum", AppManager.userBean?.mobile)
                intent.putExtra("inputVerificationViewType", LoginActivity.ViewType.CHANGE_PHONE_NUM)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
