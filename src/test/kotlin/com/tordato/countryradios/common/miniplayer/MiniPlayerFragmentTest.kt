/*
 * Drives the mini player at the foot of MainActivity under Robolectric. Each test starts the
 * activity, takes the MiniPlayerFragment from R.id.mini_player and clicks its buttons, idling the
 * main looper after each click. A MediaService2 is bound in setUp. For the favourite and
 * player-detail checks it is paired with a media controller through MediaSystem.publish. The three
 * tests cover the first play with no saved station, a saved station that fails to play, and a paid
 * user.
 */
package com.tordato.countryradios.common.miniplayer

import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.android.billingclient.api.BillingClient.Store
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.signedPurchase
import com.garlano.coreprovider.billing.testPublicKey
import com.garlano.coreprovider.billing.waitFor
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.MediaService2Presenter.Companion.PREF_LAST_RADIO_ID
import com.garlano.ituner.media.service2.MediaSystem
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId.RadioId
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.PicassoProvider
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.buypremium.BuyPremiumFragment
import com.tordato.countryradios.screens.main.MainActivity
import com.tordato.countryradios.screens.player.SlidingPlayerActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers.getField

@RunWith(RobolectricTestRunner::class)
class MiniPlayerFragmentTest {
    private val app = CountryRadiosApplication.instance
    private lateinit var service: MediaService2
    private lateinit var activity: MainActivity
    private lateinit var fragment: MiniPlayerFragment

    /**
     * Runs every task queued on the paused main looper, because clicks and activity setup post
     * their view updates there; without it the assertions would see the old state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Robolectric's shadow records the resource id a drawable was created from, so icons are
     * compared by R.drawable id rather than by image.
     */
    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    private fun start(): MiniPlayerABtestView {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        fragment = activity.supportFragmentManager.findFragmentById(R.id.mini_player) as MiniPlayerFragment
        return fragment.binding
    }

    private fun click(button: View) = button.performClick().also { idle() }

    @Before fun setUp() {
        // Registers Picasso's provider so that Picasso.get() has a context when the views call it.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        service = MediaSystem.bind()
    }

    @After fun tearDown() {
        // Both are static and outlive the test: paidUsersGetTheEqualiser turns isFree off and
        // fills the Store, so they are put back for whichever test runs next.
        AppSettingsManager.isFree = true
        Store.reset()
    }

    @Test fun playsTheTopStationAndFollowsTheSession() {
        val bar = start()
        assertEquals("Rock FM", bar.tvTitle.text.toString())
        val plays = CountInterstitialsAdsRatio.totalSuccessfulPlays
        click(bar.ibIconPlay)
        assertEquals(plays + 1, CountInterstitialsAdsRatio.totalSuccessfulPlays)
        assertEquals(R.drawable.media_pause, icon(bar.ibIconPlay))
        // The saved id is what playsTheLastStationShowsErrorsAndOffersPro sets beforehand to
        // choose the station the bar starts on.
        assertEquals(1L, app.preferences.getLong(PREF_LAST_RADIO_ID, -1))

        MediaSystem.publish(service, fragment.mediaBrowserConnection!!.mediaController)
        click(bar.ibIconFav)
        assertTrue(app.playableContentRepository.isFavorite(RadioId(1)))
        assertEquals(R.drawable.media_fav_on, icon(bar.ibIconFav))
        click(bar.ibIconFav)
        assertFalse(app.playableContentRepository.isFavorite(RadioId(1)))
        assertEquals(R.drawable.media_fav_off, icon(bar.ibIconFav))
        click(bar.ibIconPlay)
        assertEquals(R.drawable.media_play, icon(bar.ibIconPlay))

        click(bar.ibIconMore)
        // Names are compared upper-cased, so the check holds whatever case the event is logged in.
        assertEquals("OPENED_PLAYER_DETAIL", FirebaseAnalytics.getInstance(app).events.last().first.uppercase())
        // Rebuilds SlidingPlayerActivity from the intent that MainActivity recorded as started, so
        // the player screen that More would open can be inspected.
        val player = Robolectric.buildActivity(SlidingPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        // The player keeps its connection in a private field named connection, read here by
        // reflection; renaming that field breaks this test.
        MediaSystem.publish(service, getField<MyMediaBrowserConnection>(player, "connection").mediaController)
        assertEquals(listOf("Rock FM", "Home"), listOf(R.id.tv_player_title, R.id.tv_player_subtitle).map { player.findViewById<TextView>(it).text.toString() })
    }

    @Test fun playsTheLastStationShowsErrorsAndOffersPro() {
        // commit() writes synchronously, so the id is stored before start() builds the activity
        // that reads it.
        app.preferences.edit().putLong(PREF_LAST_RADIO_ID, 3).commit()
        val bar = start()
        assertEquals("Broken", bar.tvTitle.text.toString())
        click(bar.ibIconPlay)
        assertTrue(bar.findViewById<View>(R.id.tv_error).isShown)
        assertEquals(R.drawable.media_play, icon(bar.ibIconPlay))
        click(bar.ibIconPro)
        assertTrue(activity.supportFragmentManager.fragments.any { it is BuyPremiumFragment })
    }

    @Test fun paidUsersGetTheEqualiser() {
        Store.addPurchase(signedPurchase())
        // The purchase is seeded before billing connects, and waitFor holds the test until isFree
        // turns false; only then is the bar started, so it is built for a paid user.
        app.connectBilling(BillingModule.getComponent(app, listOf("pro_upgrade"), testPublicKey))
        waitFor { !AppSettingsManager.isFree }
        val bar = start()
        assertEquals(R.drawable.media_equalizer, icon(bar.ibIconPro))
        // For a paid user the same button opens a dialog instead of adding BuyPremiumFragment.
        click(bar.ibIconPro)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
