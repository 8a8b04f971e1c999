package com.cybenix.duty.gulldutyfreeshop

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import backend.StubServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

/**
 * Starts the app as its host does: the backend stand-in on 127.0.0.1 with BASE_URL pointed at it,
 * then the launcher activity of the manifest under Robolectric, whose screen is written as a PNG to
 * the file given as the first argument (README: the start command).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StubServer().start()
        System.setProperty("baseUrl", server.url)
        val png = File(args.firstOrNull() ?: "start.png").absoluteFile
        System.setProperty("start.png", png.path)
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        println(if (result.wasSuccessful()) "screen written to $png" else "start failed")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreen {
    @Test
    fun drawLauncher() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The first screen's requests to the backend come back on OkHttp threads and are posted to
        // the main looper.
        repeat(30) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper()
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(System.getProperty("start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
