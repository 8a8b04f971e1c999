/*
 * Runs the sign-up screen. The user picks a country code from a wheel picker, types a mobile
 * number and ticks the agreement, then asks LoginPresenter for a verification code. onCreate calls
 * initData, initView and initEvent in that order, so the EventBus registration and the presenter
 * exist before any click handler can run. The country choices come from the shared
 * AppManager.nationFlagsList, and picking one changes the regex used to check the number. A
 * matching EventBus event on the main thread then opens InputVerificationActivity and closes this
 * screen.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ToastUtils
import com.cybenix.duty.baseutils.bus.TourEventEntity
import com.cybenix.duty.baseutils.widget.ClearableEditText
import com.cybenix.duty.baseutils.widget.OnBackClickListener
import com.cybenix.duty.baseutils.widget.TitleBar
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.base.BaseActivity
import com.cybenix.duty.gulldutyfreeshop.extension.isConnected
import com.cybenix.duty.gulldutyfreeshop.launcher.LauncherPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.manager.UserBean
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SignActivity : BaseActivity() {
    /**
     * Assigned in initEvent and used only by click handlers set up after it, so it is never read
     * before it is initialised.
     */
    private lateinit var pvOptions: OptionsPickerView<String>
    /**
     * Starts as the default rule (1 followed by ten digits, so "13812345678" passes and
     * "23812345678" fails); it is replaced by the chosen nation's mobile_regexp.
     */
    var phoneNumRegex = "^1\\d{10}$"
    private lateinit var loginPresenter: LoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)

        initData()
        initView()
        initEvent()
    }

    private fun initEvent() {
        findViewById<TitleBar>(R.id.tbSign).setOnBackClickListener(object : OnBackClickListener {
            override fun onClick() {
                finish()
            }
        })

        pvOptions =
            OptionsPickerBuilder(this@SignActivity, object : OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View?) {
                    // options1 is the row index in the list passed to setPicker, which
                    // getStringByNationFlags builds in the same order as nationFlagsList, so the
                    // index maps straight back to the entry.
                    val nationFlags = AppManager.nationFlagsList[options1]
                    findViewById<TextView>(R.id.tvSignCountry).text = nationFlags.nation_name
                    // The "+" added here is taken off again in postVerification before the code is
                    // sent.
                    findViewById<TextView>(R.id.tvSignAreaNum).text = "+${nationFlags.number}"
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
                .isRestoreItem(true)
                .isCenterLabel(false)
                .setBackgroundId(0x00000000)
                .setOptionsSelectChangeListener(OnOptionsSelectChangeListener { _, _, _ -> })
                .build()


        // The picker gets its rows now when the list is already loaded; otherwise a fetch is
        // started and its "postNationFlags" reply fills the picker.
        if (AppManager.nationFlagsList.isNotEmpty()) {
            pvOptions.setPicker(AppManager.getStringByNationFlags(AppManager.nationFlagsList))
        } else {
            LauncherPresenter(SignActivity::class).getNationFlags()
        }

        findViewById<TextView>(R.id.tvSignNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                postVerification()
            }
        })

        findViewById<TextView>(R.id.tvSignCountry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (AppManager.nationFlagsList.isNotEmpty()) {
                    pvOptions.show()
                } else {
                    ToastUtils.showShort("未获取国家区号，请稍后重试")
                }
            }
        })

        findViewById<TextView>(R.id.tvSignAgreement).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SignActivity, AgreementActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun initData() {
        // Registered before anything can post a reply, and unregistered in onDestroy, so a closed
        // screen gets no events.
        EventBus.getDefault().register(this)

        loginPresenter = LoginPresenter(SignActivity::class)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(eventEntity: TourEventEntity<*>) {
        super.onEvent(eventEntity)
        if (eventEntity.className == SignActivity::class.simpleName && eventEntity.tag == "postNationFlags") {
            pvOptions.setPicker(AppManager.getStringByNationFlags(AppManager.nationFlagsList))
        }
        // The event must match both this class's simple name and the tag, so events meant for
        // other screens or other calls are ignored.
        if (eventEntity.className == (this@SignActivity)::class.java.simpleName && eventEntity.tag == "getVerifyCodeVerifySuccessful") {
            try {
                // If data is not a UserBean the cast throws, the catch only logs it, and the
                // screen stays open.
                val userBean = eventEntity.data as UserBean
                val intent = Intent(this@SignActivity, InputVerificationActivity::class.java)
                intent.putExtra("nationFlags", userBean.nation_flag)
                intent.putExtra("phoneNum", userBean.mobile)
                intent.putExtra("inputVerificationViewType", LoginActivity.ViewType.SIGN)
                startActivity(intent)
                // Closing here means Back from the code screen does not return to the filled-in
                // form.
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun postVerification() {
        // Checks run in order (agreement, empty, format, network), and the first failure ends the
        // call, so only one message shows at a time.
        if (!findViewById<CheckBox>(R.id.cbSignAgreement).isChecked) {
            ToastUtils.showShort("请确认是否已阅读并同意《示例免税店服务协议》")
            return
        }

        // text?.isEmpty() != false is true both for null text (null != false) and for empty text,
        // so both cases show the same toast.
        if (findViewById<ClearableEditText>(R.id.edtSignPhoneNum).text?.isEmpty() != false) {
            ToastUtils.showShort("请输入手机号")
            return
        }

        if (!RegexUtils.isMatch(phoneNumRegex, findViewById<ClearableEditText>(R.id.edtSignPhoneNum).text)) {
            ToastUtils.showShort("请输入正确的手机号格式")
            return
        }

        // "+852" becomes "852", because the presenter gets the digits without the sign.
        val areaNum: String = findViewById<TextView>(R.id.tvSignAreaNum).text.toString().replace("+", "")
        val phoneNum: String = findViewById<ClearableEditText>(R.id.edtSignPhoneNum).text.toString()

        // Without a connection the call just returns, and no request is made.
        if (!isConnected(this@SignActivity)) {
            return
        }

        loginPresenter.getVerificationCode(areaNum, phoneNum, "1")
    }

    private fun initView() {

    }
}
