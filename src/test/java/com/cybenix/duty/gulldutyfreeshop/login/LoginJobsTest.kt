/*
 * Drives the log-in, sign-up, password-reset and WeChat binding flows through LoginActivity,
 * SignActivity, InputVerificationActivity and SettingPwdActivity, against the test server behind
 * Backend. LoginActivity serves several steps, chosen by its viewType extra. Screens are chained
 * with follow, which picks up the activity the previous screen started. Local field checks show
 * their toast at once and are asserted directly, while anything that reaches the server is awaited
 * with Backend.waitFor. AppManager.exit resets the shared log-in state between flows inside one
 * test.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.content.Intent
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.cybenix.duty.baseutils.http.AnalysisCallback
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.lzy.okgo.model.Response
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Log-in by password and by code, the area-code picker, sign-up, forgotten password, WeChat, agreement. */
class LoginJobsTest : JobTest() {
    /**
     * The viewType extra selects the LoginActivity step. LOGIN is the ordinary log-in screen, and
     * LOGIN_WX opens straight on the phone-binding step, which the last WeChat case uses.
     */
    private fun loginScreen(viewType: LoginActivity.ViewType = LoginActivity.ViewType.LOGIN) =
            launch(LoginActivity::class.java, Intent().putExtra("viewType", viewType))

    @Test
    fun logInByPasswordAndBySmsCode() {
        var login = loginScreen()
        type(login, R.id.edtLoginPhoneNum, Backend.MOBILE)
        // A mistyped password: the server's message shows and the screen stays.
        type(login, R.id.edtLoginPwd, "demo124")
        click(login, R.id.tvLoginSubmit)
        Backend.waitFor("the error") { toast() == "密码错误" }
        // A failed attempt leaves the log-in flag unset and the screen open, so the same screen is
        // retried with the right password.
        assertFalse(AppManager.isLogin() || login.isFinishing)
        type(login, R.id.edtLoginPwd, Backend.PASSWORD)
        click(login, R.id.tvLoginSubmit)
        Backend.waitFor("log-in") { login.isFinishing }
        assertTrue(AppManager.isLogin())
        assertEquals(Backend.MOBILE, AppManager.userBean!!.mobile)

        AppManager.exit()
        login = loginScreen()
        // Switching to code mode shows the code row and hides the password row.
        click(login, R.id.tvLoginSwitch)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.rlLoginCode).visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.rlLoginPwd).visibility)
        type(login, R.id.edtLoginPhoneNum, Backend.MOBILE)
        click(login, R.id.tvLoginGetCode)
        // The server records each code it sends, keyed by area code and number. codeFor returns
        // null until the request has reached the server, hence the wait.
        Backend.waitFor("the code") { Backend.server!!.codeFor(Backend.NATION, Backend.MOBILE) != null }
        type(login, R.id.edtLoginCode, Backend.server!!.codeFor(Backend.NATION, Backend.MOBILE)!!)
        click(login, R.id.tvLoginSubmit)
        // The code log-in is followed by checkHasPwd; the member has one, so the screen closes.
        Backend.waitFor("code log-in") { login.isFinishing }
        assertTrue(AppManager.isLogin())
        assertEquals(1, AppManager.userBean!!.has_password)
    }

    @Test
    fun areaCodePickerIsFilledFromTheServersNationListAndSetsThePhoneRule() {
        // Emptying the cached list makes the log-in screen ask the server for it. The server
        // returns three nations, and item 1 of the picker is +82.
        AppManager.nationFlagsList.clear()
        val login = loginScreen()
        Backend.waitFor("the nation list") { AppManager.nationFlagsList.size == 3 }
        click(login, R.id.tvLoginAreaNum)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("+82", text(login, R.id.tvLoginAreaNum))
        // Korea's rule rejects a Chinese number and takes a Korean one.
        type(login, R.id.edtLoginPhoneNum, Backend.MOBILE)
        type(login, R.id.edtLoginPwd, "friend123")
        click(login, R.id.tvLoginSubmit)
        // The +82 rule rejects 13800138000 locally, so the toast is asserted without waiting for
        // the server.
        assertEquals("请输入正确的手机号格式", toast())
        type(login, R.id.edtLoginPhoneNum, "01012345678")
        click(login, R.id.tvLoginSubmit)
        Backend.waitFor("log-in as +82") { login.isFinishing }
        // The member's nation_flag holds 82 without the plus sign, while the picker label shows
        // +82.
        assertEquals("82", AppManager.userBean!!.nation_flag)

        // Sign-up asks for the list itself when it is missing and fills its own picker.
        AppManager.nationFlagsList.clear()
        val sign = launch(SignActivity::class.java)
        Backend.waitFor("the nation list") { AppManager.nationFlagsList.size == 3 }
        click(sign, R.id.tvSignCountry)
        // Item 2 is Japan; picking it sets both the country name and the +81 area code on the
        // sign-up screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("日本", text(sign, R.id.tvSignCountry))
        assertEquals("+81", text(sign, R.id.tvSignAreaNum))
    }

    @Test
    fun signUpWithCodeThenPasswordAndInviteCode() {
        val login = loginScreen()
        click(login, R.id.tvLoginSign)
        val sign = follow(login, SignActivity::class.java)
        // The agreement box has to be ticked, or Next only shows the agreement warning, as the
        // field-check test shows.
        sign.findViewById<CheckBox>(R.id.cbSignAgreement).isChecked = true
        type(sign, R.id.edtSignPhoneNum, "13700137000")
        click(sign, R.id.tvSignNext)
        val verify = follow(sign, InputVerificationActivity::class.java)
        enterCode(verify, "86", "13700137000")
        val setPwd = follow(verify, SettingPwdActivity::class.java)
        // The same password screen serves sign-up and reset, and its button label tells which mode
        // it is in; here it shows the sign-up label.
        assertEquals("完成注册", text(setPwd, R.id.tvSettingPwdLogin))
        type(setPwd, R.id.edtSettingPwdInput, "abc123")
        type(setPwd, R.id.edtSettingPwdInputAgain, "abc123")
        // DEMO01 is an invite code the server accepts. Registering also logs the new member in.
        type(setPwd, R.id.edtSettingPwdInviteCode, "DEMO01")
        click(setPwd, R.id.tvSettingPwdLogin)
        Backend.waitFor("registration") { setPwd.isFinishing }
        assertTrue(AppManager.isLogin())
        assertEquals("13700137000", AppManager.userBean!!.mobile)
    }

    @Test
    fun signUpAndPasswordFieldChecks() {
        val sign = launch(SignActivity::class.java)
        // The checks run in a fixed order: agreement, then an empty number, then the number
        // format. Each tap therefore shows only the first failing check.
        click(sign, R.id.tvSignNext)
        assertEquals("请确认是否已阅读并同意《示例免税店服务协议》", toast())
        sign.findViewById<CheckBox>(R.id.cbSignAgreement).isChecked = true
        click(sign, R.id.tvSignNext)
        assertEquals("请输入手机号", toast())
        type(sign, R.id.edtSignPhoneNum, "23800138000")
        click(sign, R.id.tvSignNext)
        assertEquals("请输入正确的手机号格式", toast())

        // The password screen is launched directly with the extras the verification step would
        // pass, so its checks can be tried without a code.
        val setPwd = launch(SettingPwdActivity::class.java, Intent().putExtra("viewType", LoginActivity.ViewType.SIGN)
                .putExtra("nation_flag", "86").putExtra("mobile", "13700137001"))
        // submit fills the fields, taps the button and returns the latest toast. invite defaults
        // to empty.
        fun submit(pwd: String, again: String, invite: String = ""): String? {
            type(setPwd, R.id.edtSettingPwdInput, pwd)
            type(setPwd, R.id.edtSettingPwdInputAgain, again)
            type(setPwd, R.id.edtSettingPwdInviteCode, invite)
            click(setPwd, R.id.tvSettingPwdLogin)
            return toast()
        }
        assertEquals("请输入密码", submit("", ""))
        assertEquals("请输入确认密码", submit("abc123", ""))
        // isRightFormat4Pwd: 6-20 characters, no blank, not only digits, letters or symbols.
        for (bad in listOf("123456", "abcdef", "!@#$%^", "abc 123", "ab12", "abc123abc123abc123abc")) {
            assertEquals(bad, "请输入正确的密码格式", submit(bad, bad))
        }
        // Valid passwords that differ fail the mismatch check. Equal ones pass it, and then the
        // invite code AB-12 is refused.
        assertEquals("两次输入的密码不一致", submit("abc123", "abc124"))
        assertEquals("请输入正确的邀请码", submit("abc123", "abc123", "AB-12"))
        // None of the rejected submits reached registration, so nobody is logged in.
        assertFalse(AppManager.isLogin())
        // Showing a password keeps the field a text field the keyboard can type into.
        for ((box, field) in listOf(R.id.cbSettingPwdInput to R.id.edtSettingPwdInput, R.id.cbSettingPwdInputAgain to R.id.edtSettingPwdInputAgain)) {
            setPwd.findViewById<CheckBox>(box).isChecked = true
            // The exact value is compared, so the field must carry the text class together with
            // the visible-password variation.
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, setPwd.findViewById<TextView>(field).inputType)
        }
    }

    @Test
    fun aReplyThatIsNotJsonEndsInAnError() {
        var error: String? = null
        // The anonymous subclass only records what reaches onError.
        val callback = object : AnalysisCallback<String>() {
            override fun onSuccess(response: String) {}
            override fun onError(response: String?) { error = response }
        }
        // Calling the base onSuccess with a body that is not JSON must end in onError with the
        // data-error message, not in the typed onSuccess.
        callback.onSuccess(Response("<html>502 Bad Gateway</html>"))
        assertEquals("数据异常", error)
    }

    @Test
    fun forgottenPasswordIsResetAfterACode() {
        val login = loginScreen()
        click(login, R.id.tvLoginForgetPwd)
        // Forgotten password opens a second LoginActivity in reset mode, with the password row
        // hidden.
        val forget = follow(login, LoginActivity::class.java)
        assertEquals(View.GONE, forget.findViewById<View>(R.id.rlLoginPwd).visibility)
        type(forget, R.id.edtLoginPhoneNum, "13900139001")
        click(forget, R.id.tvLoginSubmit)
        val verify = follow(forget, InputVerificationActivity::class.java)
        enterCode(verify, "86", "13900139001")
        val setPwd = follow(verify, SettingPwdActivity::class.java)
        // On reset the invite-code row is hidden, and the button carries the reset label instead
        // of the sign-up one.
        assertEquals(View.GONE, setPwd.findViewById<View>(R.id.rlSettingPwdInviteCode).visibility)
        assertEquals("重设密码", text(setPwd, R.id.tvSettingPwdLogin))
        type(setPwd, R.id.edtSettingPwdInput, "new456")
        type(setPwd, R.id.edtSettingPwdInputAgain, "new456")
        click(setPwd, R.id.tvSettingPwdLogin)
        Backend.waitFor("the reset") { setPwd.isFinishing }
        assertEquals("密码重置成功", toast())

        // LoginPresenter is called directly with null as its third argument and new456 as the
        // password, to show the server accepts the reset password.
        LoginPresenter(LoginJobsTest::class).login("86", "13900139001", null, "new456", isAutoLogin = true)
        Backend.waitFor("log-in with the new password") { AppManager.isLogin() }
    }

    @Test
    fun weChatLogInStandInAndPhoneBinding() {
        val login = loginScreen()
        click(login, R.id.tvLoginWx)
        // WeChat is not reachable in tests, so the button ends in the failure toast.
        assertEquals("微信登录失败", toast())

        // A WeChat user with no phone yet (the sign-in service's answer, which the stand-in can't give):
        // the screen turns into the bind step.
        LoginPresenter(LoginActivity::class).loginByWx("wx-union-1")
        Backend.waitFor("the bind step") { text(login, R.id.tvTitleBarTitle) == "绑定手机号" }
        assertEquals(View.GONE, login.findViewById<View>(R.id.rlLoginPwd).visibility)
        type(login, R.id.edtLoginPhoneNum, Backend.MOBILE)
        click(login, R.id.tvLoginSubmit)
        // The bind step starts verification with LOGIN_WX under inputVerificationViewType. The
        // test adds the union id to that intent itself before launching it.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(LoginActivity.ViewType.LOGIN_WX, next.getSerializableExtra("inputVerificationViewType"))
        val verify = launch(InputVerificationActivity::class.java, next.putExtra("wxUnionId", "wx-union-1"))
        enterCode(verify, Backend.NATION, Backend.MOBILE)
        Backend.waitFor("bound and logged in") { verify.isFinishing && AppManager.isLogin() }

        AppManager.exit()
        // After exit, the same union id logs in directly and returns the number bound above.
        LoginPresenter(LoginJobsTest::class).loginByWx("wx-union-1")
        Backend.waitFor("WeChat log-in") { AppManager.isLogin() }
        assertEquals(Backend.MOBILE, AppManager.userBean!!.mobile)

        // A number with no account: the bind step leads to setting a password, which registers it.
        AppManager.exit()
        val bind = loginScreen(LoginActivity.ViewType.LOGIN_WX)
        type(bind, R.id.edtLoginPhoneNum, "13500135000")
        click(bind, R.id.tvLoginSubmit)
        // A new union id and a number with no account lead from verification to the password
        // screen, not to a direct log-in.
        val verify2 = launch(InputVerificationActivity::class.java, shadowOf(bind).nextStartedActivity.putExtra("wxUnionId", "wx-union-2"))
        enterCode(verify2, "86", "13500135000")
        val setPwd = follow(verify2, SettingPwdActivity::class.java)
        type(setPwd, R.id.edtSettingPwdInput, "wx1234")
        type(setPwd, R.id.edtSettingPwdInputAgain, "wx1234")
        click(setPwd, R.id.tvSettingPwdLogin)
        Backend.waitFor("registration") { setPwd.isFinishing && AppManager.isLogin() }
        AppManager.exit()
        LoginPresenter(LoginJobsTest::class).loginByWx("wx-union-2")
        Backend.waitFor("WeChat log-in") { AppManager.isLogin() }
        assertEquals("13500135000", AppManager.userBean!!.mobile)
    }

    @Test
    fun agreementPageFromSignUp() {
        val sign = launch(SignActivity::class.java)
        click(sign, R.id.tvSignAgreement)
        val agreement = follow(sign, AgreementActivity::class.java)
        assertTrue(agreement.window.decorView.findViewById<View>(android.R.id.content).let { v ->
            fun texts(x: View): List<String> = if (x is TextView) listOf(x.text.toString())
                else if (x is android.view.ViewGroup) (0 until x.childCount).flatMap { texts(x.getChildAt(it)) } else emptyList()
            // texts gathers the text of every TextView below the content view. The check passes if
            // one of them begins with the first 10 characters of the service_agreement string.
            texts(v).any { it.startsWith(agreement.getString(R.string.service_agreement).take(10)) }
        })
        // The title bar's back button finishes the agreement screen.
        click(agreement, R.id.rlTitleBarBack)
        assertTrue(agreement.isFinishing)
    }
}
