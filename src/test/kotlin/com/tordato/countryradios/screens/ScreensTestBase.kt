/*
 * Shared base for the screen tests. It starts a real MediaService2 and wraps its session token's
 * binder, so every playFromMediaId sent by the app's controllers lands in played. It also makes
 * bindService for that component return this instance. Subclasses seed the database with
 * insertStations(), start MainActivity with launch(), and reach the current navigation destination
 * through screen and view(). idle() steps the main looper 50ms at a time, and waitUntil() covers
 * work that finishes on other threads.
 */
package com.tordato.countryradios.screens

import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.media.MediaBrowserServiceCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.media.service2.MediaService2
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.PicassoProvider
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.main.MainActivity
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

/** Runs the app from its launcher on stations of the test's own. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreensTestBase {
    protected val app get() = CountryRadiosApplication.getInstance()
    /**
     * Keeps only the first element of each recorded event, which the tests compare with event
     * names.
     */
    protected val events get() = FirebaseAnalytics.getInstance(app).events.map { it.first }

    /** The media ids that the app's media controllers asked the service to play. */
    protected val played = mutableListOf<String>()
    private lateinit var host: NavHostFragment
    private lateinit var service: MediaService2 // its binder holds it weakly

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Emptied first so that counts, such as the one in
        // onlyTheFirstClickOfTheFirstSessionIsReported, see only this test's events.
        FirebaseAnalytics.getInstance(app).events.clear()
        service = Robolectric.buildService(MediaService2::class.java).create().get()
        // The system would hand controller commands to the session; here its binder records them.
        val token = service.sessionToken!!.token as MediaSession.Token
        val binder = ReflectionHelpers.getField<Any>(token, "mBinder")
        val type = Class.forName("android.media.session.ISessionController")
        ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "playFromMediaId") played += args!![1] as String
            method.invoke(binder, *args.orEmpty())
        })
        // Done after the proxy is installed, so any controller that connects through bindService
        // gets the token that records its commands.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService2::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
    }

    /** Portugal is the user's country; Spain (Pop) and France (Rock) have the world stations. */
    protected fun insertStations() {
        app.preferences.edit().putString("default_country_code", "PT").commit()
        insert("country", listOf(1, "Portugal", "PT", 0), listOf(2, "Spain", "ES", 0), listOf(3, "France", "FR", 0))
        insert("genre", listOf(1, "Pop"), listOf(2, "Rock"))
        insert("radio(id, name, country_id, rank)",
            listOf(10, "Radio Lisboa", 1, 1), listOf(20, "Radio Madrid", 2, 1), listOf(30, "Radio Paris", 3, 2))
        // Radio 20 is linked to Pop and 30 to Rock; radio 10 has no genre row.
        insert("radio_genre", listOf(20, 1), listOf(30, 2))
    }

    private fun insert(into: String, vararg rows: List<Any>) = rows.forEach {
        // One ? per value, joined by commas, for example (?, ?) for a genre row. The values are
        // bound as arguments, so names with quotes need no escaping.
        app.daoSession.database.execSQL("INSERT INTO $into VALUES (${it.joinToString { "?" }})", it.toTypedArray())
    }

    protected fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        idle()
    }

    protected val screen: Fragment get() = host.childFragmentManager.primaryNavigationFragment!!

    /**
     * Moves the looper clock 50ms and runs whatever falls due, so short delayed posts run as well
     * as queued ones.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun waitUntil(condition: () -> Boolean) {
        // Up to 100 rounds of a 10ms real sleep followed by a looper step, for loads done on
        // background threads; it fails after about a second of real time.
        repeat(100) { if (condition()) return else Thread.sleep(10).also { idle() } }
        fail("timed out")
    }

    protected fun <T : View> view(id: Int): T = screen.requireView().findViewById(id)

    /**
     * Reads only the rows currently laid out as children, not every adapter item.
     */
    protected fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /**
     * position counts laid-out children, so it matches the adapter position only while the list is
     * at its top.
     */
    protected fun RecyclerView.click(position: Int) {
        getChildAt(position).performClick()
        idle()
    }

    protected fun toolbarBack() {
        val toolbar = view<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        idle()
    }

    /** World screen, then the category's list, then that list's row. */
    protected fun openFilterList(category: Int = 0, row: Int = 0) {
        view<RecyclerView>(R.id.rv_categories).click(category)
        view<RecyclerView>(R.id.rv_radios_list).click(row)
    }
}
