/*
 * Robolectric tests of MainActivity as the app shell: the invite banner that shows once a day, the
 * post-bill panel that needs log-in, the receipt upload from picked photos, the camera option
 * allowed by cashback mode, and a double back press to leave. `jpeg` writes small real images to
 * hand back as picker results. Each test taps the shell's views, reads the intents it started from
 * the shadow activity's queue, and waits on backend work through `Backend.waitFor`.
 */
package com.cybenix.duty.gulldutyfreeshop.shell

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.blankj.utilcode.util.SPUtils
import com.cybenix.duty.gulldutyfreeshop.Backend
import com.cybenix.duty.gulldutyfreeshop.JobTest
import com.cybenix.duty.gulldutyfreeshop.MainActivity
import com.cybenix.duty.gulldutyfreeshop.R
import com.cybenix.duty.gulldutyfreeshop.login.LoginActivity
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import com.cybenix.duty.gulldutyfreeshop.mine.recommend.RecommendActivity
import com.cybenix.duty.gulldutyfreeshop.post.PostMode
import com.cybenix.duty.gulldutyfreeshop.post.PostReceiptActivity
import com.cybenix.duty.gulldutyfreeshop.post.PostReceiptResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The shell (MainActivity), its banner, post-bill panel, receipt upload and back-to-leave. */
class ShellJobsTest : JobTest() {
    /**
     * Writes a 40x60 bitmap as a quality-90 JPEG into the cache dir and returns its file Uri, so
     * picked photos can be decoded into previews.
     */
    private fun jpeg(name: String): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun dailyInviteBannerShowsOncePerDayClosesAndOpensInviteScreen() {
        // Clearing bannerTime makes the banner show as it does on a first launch.
        SPUtils.getInstance().remove("bannerTime")
        var main = launch(MainActivity::class.java)
        val banner = main.findViewById<View>(R.id.rlMainBannerInviteRoot)
        assertEquals(View.VISIBLE, banner.visibility)
        main.findViewById<View>(R.id.imgMainBannerInviteClose).performClick()
        assertEquals(View.GONE, banner.visibility)

        // Same day: not shown again. A day later: shown again.
        main = launch(MainActivity::class.java)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlMainBannerInviteRoot).visibility)
        // A bannerTime exactly one day old counts as a new day, so the banner shows again.
        SPUtils.getInstance().put("bannerTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        main = launch(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rlMainBannerInviteRoot).visibility)

        // Its picture needs log-in: logged out it opens LoginActivity, logged in the invite screen.
        main.findViewById<View>(R.id.imgMainBannerInvite).performClick()
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login screen opens in its LOGIN view.
        assertEquals(LoginActivity.ViewType.LOGIN, login.getSerializableExtra("viewType"))
        logInAs(Backend.MOBILE, Backend.PASSWORD)
        main.findViewById<View>(R.id.imgMainBannerInvite).performClick()
        assertEquals(RecommendActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Opening the invite screen also hides the banner.
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlMainBannerInviteRoot).visibility)
    }

    @Test
    fun postBillPanelNeedsLogInThenOpensAndCloses() {
        val main = launch(MainActivity::class.java)
        val panel = main.findViewById<View>(R.id.rlMinePostBill)
        main.findViewById<View>(R.id.imgMinePostBill).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Logged out, the tap goes to the login screen and the panel stays hidden.
        assertEquals(View.GONE, panel.visibility)

        logInAs(Backend.MOBILE, Backend.PASSWORD)
        main.findViewById<View>(R.id.imgMinePostBill).performClick()
        // The panel gets 400 ms of idle to finish showing before its visibility and alpha are
        // read.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(1f, panel.alpha, 0.01f)
        main.findViewById<View>(R.id.imgMineClosePost).performClick()
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, panel.visibility)
        // After closing, the close icon rests rotated by 90 degrees.
        assertEquals(90f, main.findViewById<View>(R.id.imgMineClosePost).rotation, 0.01f)
    }

    @Test
    fun receiptByPictureUploadsEachPhotoAndShowsTheResult() {
        logInAs(Backend.MOBILE, Backend.PASSWORD)
        // Permissions are granted up front so that the taps reach the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.imgMinePostBill).performClick()
        main.findViewById<View>(R.id.llMinePicture).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        // The picture entry asks for content with the SG request code and hides the panel.
        assertEquals(MainActivity.REQUEST_CODE_CHOOSE_IMAGE_SG, pick.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, main.findViewById<View>(R.id.rlMinePostBill).visibility)

        // The picker returns two photos, as the system picker does for a multiple choice.
        val result = Intent()
        result.clipData = ClipData.newRawUri("receipts", jpeg("receipt-a.jpg")).apply { addItem(ClipData.Item(jpeg("receipt-b.jpg"))) }
        // The picked result is handed to MainActivity as the result of the pick request, and
        // MainActivity then starts the post screen.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, result)
        val post = shadowOf(main).nextStartedActivity
        assertEquals(PostReceiptActivity::class.java.name, post.component!!.className)
        assertEquals(PostMode.SG_MODE, post.getSerializableExtra("postMode"))

        val screen = launch(PostReceiptActivity::class.java, post)
        val photos = screen.findViewById<LinearLayout>(R.id.llPostReceiptPhotos)
        assertEquals(2, photos.childCount)
        // The preview images load after layout, so the test waits until every thumbnail has a
        // drawable.
        Backend.waitFor("the previews") { (0 until photos.childCount).all { (photos.getChildAt(it) as ImageView).drawable != null } }
        screen.findViewById<View>(R.id.tvPostReceiptSubmit).performClick()
        Backend.waitFor("both uploads and the result screen") {
            shadowOf(screen).peekNextStartedActivity()?.component?.className == PostReceiptResultActivity::class.java.name
        }
        // Submit leaves the post screen once the result screen starts.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun receiptByCameraOptionIsGatedByCashbackMode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The demo member has cashback modes [0, 1]: the picker opens with the MG code.
        logInAs(Backend.MOBILE, Backend.PASSWORD)
        var main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.imgMinePostBill).performClick()
        main.findViewById<View>(R.id.llMineCamera).performClick()
        // The camera entry starts the pick only after member info arrives, so the test waits for
        // it.
        Backend.waitFor("member info") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_CHOOSE_IMAGE_MG, pick.requestCode)
        // This result carries a single photo as the intent's data rather than as clip data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(jpeg("receipt-mg.jpg")))
        val post = shadowOf(main).nextStartedActivity
        assertEquals(PostReceiptActivity::class.java.name, post.component!!.className)
        assertEquals(PostMode.MG_MODE, post.getSerializableExtra("postMode"))

        // A member with only mode [0] gets the toast and no picker.
        while (shadowOf(main).nextStartedActivityForResult != null) shadowOf(main).nextStartedActivity
        AppManager.exit()
        logInAs("13900139001", "friend123")
        main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.imgMinePostBill).performClick()
        main.findViewById<View>(R.id.llMineCamera).performClick()
        Backend.waitFor("the no-permission toast") { toast() == "暂无权限，请联系客服开启" }
        // The toast comes instead of a pick request.
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult())
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val main = launch(MainActivity::class.java)
        main.onBackPressed()
        // The first press only warns and does not finish.
        assertEquals("再点一次退出登录", toast())
        assertFalse(main.isFinishing)
        // The window closes after two seconds: the next press only warns again.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // This press comes one second after the previous one, inside the two-second window, so it
        // finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
