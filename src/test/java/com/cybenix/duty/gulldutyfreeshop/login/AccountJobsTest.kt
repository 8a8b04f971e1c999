/*
 * Drives the settings screens end to end under Robolectric against the test server reached through
 * Backend. Each test logs a member in, launches MySettingActivity and acts on its views by id.
 * Every server reply arrives asynchronously, so each test waits with Backend.waitFor before
 * asserting. The state shared across steps is AppManager's in-memory member and log-in flag. The
 * phone and password tests end with AppManager.exit and a fresh logInAs using the new values,
 * which shows the server kept the change and not only the local copy.
 */
package com.cybenix.duty.gulldutyfreeshop.login

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.setting.ChangePwdActivity
import com.cybenix.duty.gulldutyfreeshop.mine.setting.MySettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings (profile, avatar, nickname, phone change, password change, log-out). */
class AccountJobsTest : JobTest() {
    @Test
    fun settingsShowProfileChangeAvatarAndNicknameAndLogOut() {
        logInAs(Backend.MOBILE, Backend.PASSWORD)
        val settings = launch(MySettingActivity::class.java)
        assertEquals("演示用户", text(settings, R.id.tvMySettingNickName))
        assertEquals("+86 13800138000", text(settings, R.id.tvMySettingPhone))

        // Avatar: the picker returns one photo, which is uploaded; the member info then carries it.
        click(settings, R.id.rlMySettingAvatar)
        // nextStartedActivityForResult hands back the picker intent that the avatar row started.
        // Its request code must equal REQUEST_CODE_CHOOSE_AVATAR, or the result delivered below
        // would not reach the avatar handling.
        val pick = shadowOf(settings).nextStartedActivityForResult
        assertEquals(MySettingActivity.REQUEST_CODE_CHOOSE_AVATAR, pick.requestCode)
        // A real 32x32 JPEG is written to the cache directory, so the upload has a readable image
        // behind the file URI returned as the picker result.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "avatar.jpg")
        photo.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        Backend.waitFor("the new avatar") { !AppManager.userBean?.avatar.isNullOrEmpty() }

        click(settings, R.id.rlMySettingNickName)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // edit searches the dialog's view tree depth-first and returns the first EditText, or null
        // when there is none. This is how the nickname field is reached without its id.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { edit(g.getChildAt(it)) }.firstOrNull() }
        edit(dialog.window!!.decorView)!!.setText("小海鸥")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Backend.waitFor("the new nickname") { text(settings, R.id.tvMySettingNickName) == "小海鸥" }
        // The new nickname is stored in the member's username field.
        assertEquals("小海鸥", AppManager.userBean!!.username)

        click(settings, R.id.tvMySettingExit)
        assertFalse(AppManager.isLogin())
        assertTrue(settings.isFinishing)
    }

    @Test
    fun settingsChangePhoneNumberWithACodeToEachNumber() {
        // The change runs on a second member, so Backend.MOBILE keeps its number.
        logInAs("13900139001", "friend123")
        val settings = launch(MySettingActivity::class.java)
        click(settings, R.id.rlMySettingPhone)
        // The order is: verify the current number, enter the new number on a LoginActivity titled
        // for this step, then verify the new number. Each screen is picked up with follow from the
        // one before.
        val oldNumber = follow(settings, InputVerificationActivity::class.java)
        enterCode(oldNumber, "86", "13900139001")
        val newNumberLogin = follow(oldNumber, LoginActivity::class.java)
        assertEquals("输入新手机号", text(newNumberLogin, R.id.tvTitleBarTitle))
        type(newNumberLogin, R.id.edtLoginPhoneNum, "13600136000")
        click(newNumberLogin, R.id.tvLoginSubmit)
        val newNumber = follow(newNumberLogin, InputVerificationActivity::class.java)
        enterCode(newNumber, "86", "13600136000")
        Backend.waitFor("the number change") { newNumber.isFinishing }
        assertEquals("13600136000", AppManager.userBean!!.mobile)
        AppManager.exit()
        logInAs("13600136000", "friend123")
    }

    @Test
    fun changePasswordChecksFormatThenChangesIt() {
        // The third argument is the area code; 01012345678 is a number in the +82 format.
        logInAs("01012345678", "friend123", "82")
        val settings = launch(MySettingActivity::class.java)
        click(settings, R.id.rlMySettingChangePwd)
        val change = follow(settings, ChangePwdActivity::class.java)
        fun submit(old: String, new: String, again: String): String? {
            type(change, R.id.edtChangePwdOldPwd, old)
            type(change, R.id.edtChangePwdNewPwd, new)
            type(change, R.id.edtChangePwdNewPwdAgain, again)
            click(change, R.id.llTitleBarRight)
            return toast()
        }
        // The old password goes through the format check too: 12345 is shorter than six characters
        // and 789789 is digits only. Both fail before the two new passwords are compared.
        assertEquals("请输入正确的密码格式", submit("12345", "new789", "new789"))
        assertEquals("请输入正确的密码格式", submit("friend123", "789789", "789789"))
        assertEquals("两次输入的密码不一致", submit("friend123", "new789", "new788"))
        submit("friend123", "new789", "new789")
        Backend.waitFor("the change") { change.isFinishing }
        assertEquals("密码修改成功", toast())
        AppManager.exit()
        logInAs("01012345678", "new789", "82")
    }
}
