/*
 * Checks the app's first screen: the launcher activity is found through the package manager as the
 * system would find it, then the test asserts the main pager holds the home, order, service and
 * mine fragments in that order and that the bottom radio buttons move the pager.
 */
package com.cybenix.duty.gulldutyfreeshop

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.RadioButton
import com.cybenix.duty.gulldutyfreeshop.home.HomeFragment
import com.cybenix.duty.gulldutyfreeshop.mine.MineFragment
import com.cybenix.duty.gulldutyfreeshop.order.OrderFragment
import com.cybenix.duty.gulldutyfreeshop.service.ServiceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

class StartTest : JobTest() {
    @Test
    fun launcherShowsFourTabsAndRadioButtonsSwitchThePager() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher comes from the manifest, so the cast below fails the test if it is not
        // MainActivity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = launch(launcher, launch) as MainActivity
        // Runs work that onCreate posted to the main looper before the pager is read.
        ShadowLooper.idleMainLooper()

        val pager = activity.findViewById<ViewPager>(R.id.vpMain)
        val adapter = pager.adapter!!
        // Fragment classes are read from the activity's own pagerAdapter up to the pager adapter's
        // count, so adding or reordering a tab breaks this list.
        assertEquals(
            listOf(HomeFragment::class, OrderFragment::class, ServiceFragment::class, MineFragment::class),
            (0 until adapter.count).map { activity.pagerAdapter.getItem(it)::class }
        )
        assertEquals(0, pager.currentItem)

        // Service is page 2 and Mine page 3; going back to Home checks that the pager really
        // returns to 0.
        activity.findViewById<RadioButton>(R.id.rbMainService).performClick()
        assertEquals(2, pager.currentItem)
        activity.findViewById<RadioButton>(R.id.rbMainMine).performClick()
        assertEquals(3, pager.currentItem)
        activity.findViewById<RadioButton>(R.id.rbMainHome).performClick()
        assertEquals(0, pager.currentItem)
    }
}
