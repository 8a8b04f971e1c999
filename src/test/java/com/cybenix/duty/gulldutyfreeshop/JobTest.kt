package com.cybenix.duty.gulldutyfreeshop

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.cybenix.duty.gulldutyfreeshop.login.InputVerificationActivity
import com.cybenix.duty.gulldutyfreeshop.login.LoginPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * What every job test shares: a fresh backend stand-in per class, nobody logged in before and after each test
 * (replies still on their way from an earlier test land first), the screens a test opens destroyed after it,
 * and small readers of what a screen shows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { Backend.start() }
        @AfterClass @JvmStatic fun stopBackend() = Backend.stop()
    }

    protected val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun settle() {
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        AppManager.exit()
    }

    @After
    fun tearDown() {
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        controllers.reversed().forEach { it.pause().stop().destroy() }
        controllers.clear()
        settle()
    }

    protected fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    /** Waits for the screen that [from] starts and opens it, checking its class; a finished [from] is destroyed as the system would. */
    protected fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        Backend.waitFor("the ${cls.simpleName} screen") { shadowOf(from).peekNextStartedActivity() != null }
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        if (from.isFinishing) controllers.first { it.get() === from }.also { controllers -= it }.pause().stop().destroy()
        return launch(cls, next)
    }

    protected fun logInAs(mobile: String, password: String, nation: String = Backend.NATION) {
        LoginPresenter(this::class).login(nation, mobile, null, password, isAutoLogin = true)
        Backend.waitFor("log-in") { AppManager.isLogin() && AppManager.userBean?.mobile == mobile }
    }

    /** The latest toast's text (utilcode's toasts carry it in their own view). */
    protected fun toast(): String? {
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast()?.takeIf { it.isNotEmpty() }?.let { return it }
        fun find(v: View?): String? = if (v is TextView) v.text.toString()
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowToast.getLatestToast()?.view)
    }

    protected fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    protected fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    protected fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    protected fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The bound row at [position], scrolled into view first. */
    protected fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits for the code the server sent and types it into the code screen, then goes on. */
    protected fun enterCode(screen: InputVerificationActivity, nation: String, mobile: String) {
        Backend.waitFor("the code") { Backend.server!!.codeFor(nation, mobile) != null }
        type(screen, R.id.edtInputVerificationCode, Backend.server!!.codeFor(nation, mobile)!!)
        click(screen, R.id.tvInputVerificationNext)
    }
}
