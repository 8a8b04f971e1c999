/*
 * Collects a new password, its confirmation and an optional invite code, then either registers the
 * phone number or resets its password through LoginPresenter, depending on the view type passed in
 * the intent. onCreate registers with EventBus, reads the intent extras, adjusts the layout for
 * the view type and wires the listeners, and onDestroy unregisters. A tap on the submit label
 * validates the input, checks the format of a filled invite code and, when registering, asks the
 * presenter to verify that code. The verification result comes back later as an EventBus event
 * that calls login(). Success events close the screen.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.extension.isRightFormat4Pwd
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** [com.cybenix.duty.gulldutyfreeshop.login.SettingPwdActivity] 设置登录密码页
 */
class SettingPwdActivity: BaseActivity() {
    companion object{
        const val VERIFY_CODE_LOGIN=1 // 验证码登录
    }
    //    region View
    var viewType: LoginActivity.ViewType=LoginActivity.ViewType.LOGIN
    //    endregion

    var pwd=""
    /**
     * pwd, pwdAgain and inviteCode are refreshed on every submit tap. login() reads them again
     * when the verification event arrives, so they always hold the values from the last tap.
     */
    var pwdAgain=""
    var inviteCode=""

//    region data
    lateinit var nation_flag: String
    /**
     * nation_flag and mobile are set only in initData and passed unchanged to every presenter
     * request.
     */
    lateinit var mobile: String
    //    endregion

    lateinit var loginPresenter:LoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_pwd)
        // Registering here lets the presenter's result events reach onEvent for the whole life of
        // the screen; onDestroy undoes it.
        EventBus.getDefault().register(this)
        initData()
        initView()
        initEvent()
    }

    private fun initData() {
        // A missing extra, or one that is not a ViewType, falls back to LOGIN.
        viewType=(intent.getSerializableExtra("viewType") as LoginActivity.ViewType?)?: LoginActivity.ViewType.LOGIN
        nation_flag=intent.getStringExtra("nation_flag")
        mobile=intent.getStringExtra("mobile")
    }

    private fun initView() {
        // The presenter must exist before initEvent attaches listeners that call it.
        loginPresenter= LoginPresenter(SettingPwdActivity::class)

        // SIGN and LOGIN both show the invite code row and the registration label, while
        // FORGET_PWD hides the row and shows the reset label.
        if (viewType==LoginActivity.ViewType.SIGN){
            findViewById<RelativeLayout>(R.id.rlSettingPwdInviteCode).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvSettingPwdLogin).text="完成注册"
        }else if (viewType==LoginActivity.ViewType.LOGIN){
            findViewById<RelativeLayout>(R.id.rlSettingPwdInviteCode).visibility=View.VISIBLE
            findViewById<TextView>(R.id.tvSettingPwdLogin).text="完成注册"
        }else if (viewType==LoginActivity.ViewType.FORGET_PWD){
            findViewById<RelativeLayout>(R.id.rlSettingPwdInviteCode).visibility=View.GONE
            findViewById<TextView>(R.id.tvSettingPwdLogin).text="重设密码"
        }
    }

    private fun initEvent() {
        findViewById<TitleBar>(R.id.tbSettingPwd).setOnBackClickListener(object :OnBackClickListener{
            override fun onClick() {
                finish()
            }
        })
//        设置登录密码
        findViewById<CheckBox>(R.id.cbSettingPwdInput).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isChecked){
                    // Unchecked masks the text with the text class plus the password variation;
                    // checked switches to the visible password variation.
                    findViewById<EditText>(R.id.edtSettingPwdInput).inputType= InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }else{
                    findViewById<EditText>(R.id.edtSettingPwdInput).inputType= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                }
            }
        })
//        重复密码
        findViewById<CheckBox>(R.id.cbSettingPwdInputAgain).setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isChecked){
                    findViewById<EditText>(R.id.edtSettingPwdInputAgain).inputType= InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                }else{
                    findViewById<EditText>(R.id.edtSettingPwdInputAgain).inputType= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                }
            }
        })
//        点击完成注册按钮
        findViewById<TextView>(R.id.tvSettingPwdLogin).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                // All three fields are read on each tap, so edits made after an earlier failed
                // attempt are picked up.
                pwd=findViewById<EditText>(R.id.edtSettingPwdInput).text.toString()
                pwdAgain=findViewById<EditText>(R.id.edtSettingPwdInputAgain).text.toString()
                inviteCode=findViewById<EditText>(R.id.edtSettingPwdInviteCode).text.toString()
                if (inputIsRight()){
                    executeInviteCode()
                }
            }
        })
    }
//    判断输入是否正确
    private fun inputIsRight():Boolean{
        // The checks run in a fixed order and the first failure shows its toast and returns false.
        // The two entries are compared only after the first one has passed the format check.
        if (TextUtils.isEmpty(pwd)){
            ToastUtils.showShort("请输入密码")
            return false
        }
        if (TextUtils.isEmpty(pwdAgain)){
            ToastUtils.showShort("请输入确认密码")
            return false
        }
        if (!pwd.isRightFormat4Pwd()){//校验密码的格式是否正确
            ToastUtils.showShort("请输入正确的密码格式")
            return false
        }
        if (pwd!=pwdAgain){
            ToastUtils.showShort("两次输入的密码不一致")
            return false
        }
        return true
    }
//    验证邀请码是否正确
    private fun executeInviteCode(){
        // The invite code path runs only when the invite code EditText itself is visible and not
        // empty; otherwise the request goes out directly.
        if (findViewById<EditText>(R.id.edtSettingPwdInviteCode).visibility== View.VISIBLE && !TextUtils.isEmpty(inviteCode)){
//        检查输入的邀请码
            if (!Regex("^[0-9a-zA-Z]{6}\$").matches(inviteCode)){
                ToastUtils.showShort("请输入正确的邀请码")
                return
            }
            // When isConnected returns false, this branch sends nothing and shows no toast.
            if (isConnected(this)){
//                验证邀请码是否正确 ，调用接口后收到监听再进行下一步的注册
                if (viewType==LoginActivity.ViewType.LOGIN || viewType==LoginActivity.ViewType.SIGN){
                    // The sign request waits until the "verifyInviteCodeIsRight" event calls
                    // login().
                    loginPresenter.postInviteCode(inviteCode)
                }else{
                    login()
                }
            }
        }else {//邀请码输入框不可见或未填写邀请码
            login()
        }
    }

//    开始注册或修改密码请求
    private fun login() {
        // Input is validated again because login() is also reached from onEvent, after the fields
        // may have changed.
        if (inputIsRight()){
            if (isConnected(this)){
                when(viewType){
                    LoginActivity.ViewType.LOGIN->{
                        loginPresenter.sign(nation_flag,mobile,pwd,pwdAgain,inviteCode = inviteCode)
                    }
                    LoginActivity.ViewType.SIGN->{
                        loginPresenter.sign(nation_flag,mobile,pwd,pwdAgain,inviteCode = inviteCode)
                    }
                    LoginActivity.ViewType.FORGET_PWD->{
                        // A password reset goes to changePwd with type = 2 instead of sign.
                        loginPresenter.changePwd(nation_flag,mobile,pwd,pwdAgain,type = 2)
                    }
                    else ->{

                    }
                }
            }
        }
    }

    //    region EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>){
        // The base class handles the event first, then this screen reacts to its own tags.
        super.onEvent(eventEntity)
        if ("loginSuccessful" == eventEntity.tag){//登录成功，返回登录前的页面
            finish()
        }else if ("reSetPwdSuccessful" == eventEntity.tag){//修改密码成功
            finish()
        }else if ("reSetPwdError" == eventEntity.tag){//修改密码错误
        }else if ("verifyInviteCodeIsRight" == eventEntity.tag){//邀请码正确
            // Continues the registration that executeInviteCode paused, using the fields stored at
            // the last tap.
            login()
        }
    }
    //    endregion

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register call in onCreate, so a destroyed activity no longer receives
        // events.
        EventBus.getDefault().unregister(this)
    }
}
