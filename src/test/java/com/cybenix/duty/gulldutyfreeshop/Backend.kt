package com.cybenix.duty.gulldutyfreeshop

import android.net.ConnectivityManager
import backend.StubServer
import com.cybenix.duty.gulldutyfreeshop.login.LoginPresenter
import com.cybenix.duty.gulldutyfreeshop.manager.AppManager
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.ServerSocket
import java.net.URI

/**
 * The backend stand-in for tests. UrlConfig reads BASE_URL once per JVM, so every test class gets a
 * fresh server (fresh seed data) on the one port that property names: call [start] in @BeforeClass
 * and [stop] in @AfterClass.
 */
object Backend {
    const val NATION = "86"
    const val MOBILE = "13800138000"
    const val PASSWORD = "demo123"

    private val port: Int = System.getProperty("baseUrl")?.let { URI(it).port }
        ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("baseUrl", "http://127.0.0.1:$it/") }

    var server: StubServer? = null
        private set

    fun start(): StubServer {
        stop()
        return StubServer().start(port).also { server = it }
    }

    fun stop() {
        server?.stop()
        server = null
    }

    /** Lets the main looper run (replies arrive on OkHttp threads) until [done] holds. */
    fun waitFor(what: String = "the reply", timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs [action] with the device offline, then connects it again. */
    fun <T> offline(action: () -> T): T {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        try {
            return action()
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network)
        }
    }

    /** Logs the demo member in through the app's own presenter, as its auto log-in does. */
    fun logIn() {
        // Replies still queued from an earlier test land first and are undone, so the wait below
        // sees this log-in's reply.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        AppManager.userBean = null
        AppManager.isLogin2User = false
        LoginPresenter(Backend::class).login(NATION, MOBILE, null, PASSWORD, isAutoLogin = true)
        waitFor("log-in") { AppManager.isLogin() }
    }
}
