/*
 * Screen tests of MainActivity built on ScreensTestBase. The first inserts stations and launches
 * the activity, then advances the main looper. It checks the start destination, collects the
 * visible texts, checks that the mini player sits below the nav host, and saves a screenshot. The
 * second checks that finishing and destroying the activity adds exactly one to
 * CountInterstitialsAdsRatio.totalSessions.
 */
package com.tordato.countryradios

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio
import com.tordato.countryradios.screens.ScreensTestBase
import com.tordato.countryradios.screens.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start: the launcher shows the World screen with the mini player below it. */
class StartTest : ScreensTestBase() {

    /**
     * NATIVE graphics mode makes draw() render real pixels for the screenshot.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launcherShowsWorldScreenAndMiniPlayer() {
        // The database starts empty: stations of the user's country and abroad to show.
        insertStations()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each round sleeps 20 ms of real time, so other threads can finish, then advances the
        // main looper 100 ms. That is 400 ms real and 2 s looper time for results to arrive.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(host.navController.graph.startDestination, host.navController.currentDestination!!.id)
        val miniPlayer = activity.findViewById<View>(R.id.mini_player)
        val root = activity.window.decorView
        // A fixed 480×800 layout gives the positions checked below and the bitmap the same size.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val texts = mutableListOf<String>()
        // Walks the tree depth-first and skips any view that is not VISIBLE together with its
        // children.
        fun collect(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(root)
        println("Screen shows: $texts")
        assertTrue("Radio Madrid" in texts && "Radio Lisboa" in texts)
        // The mini player's top must not be above the bottom of the nav host.
        assertTrue(miniPlayer.isShown && miniPlayer.top >= host.requireView().bottom)

        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the test's working directory.
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${file.absolutePath}")
    }

    @Test
    fun finishingTheLauncherEndsTheSession() {
        // The counter is shared across tests, so only its increase is checked.
        val sessions = CountInterstitialsAdsRatio.totalSessions
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().finish()
        controller.pause().stop().destroy()
        assertEquals(sessions + 1, CountInterstitialsAdsRatio.totalSessions)
    }
}
