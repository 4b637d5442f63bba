/*
 * Robolectric tests check what AnalyticsManager2 sends to Firebase user properties, events and
 * consent, and to the Facebook event logger. ratios() reads four user properties in a fixed order.
 * The tests cover bucketing of ratios and alarm times, consent mapping, event names and parameter
 * limits, and ratios recomputed at application start from the sessions stored in preferences, plus
 * the session tracker and one Facebook event.
 */
package com.garlano.ituner.analytics2

import com.facebook.appevents.AppEventsLogger
import com.garlano.ituner.MyApplication
import com.garlano.ituner.ad.stats.CountInterstitialsAdsRatio
import com.garlano.ituner.application.AppUsageTrackerModule
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus.*
import com.tordato.countryradios.CountryRadiosApplication
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = MyApplication.getInstance()
    private val analytics = app.analyticsManager
    private val firebase = FirebaseAnalytics.getInstance(app)
    private val props = firebase.userProperties
    /**
     * In order: plays per session, interstitial total, interstitials per session, and the mean
     * over the last five sessions.
     */
    private fun ratios() = listOf("plays_sessions_rate", "interstitials_count", "interstitials_rate", "interstitial_rate_last_5").map { props[it] }

    @Test fun eventsAndPropertiesReachTheSdk() = with(analytics) {
        firebase.events.clear()
        // Rates fall into buckets 0.25 wide: 0.25 gives "0.25 to 0.49", 0.7499 gives "0.50 to
        // 0.74" and 2.8 gives "2.75 to 2.99". Counts stay plain integers, and NaN is reported as
        // "NaN".
        setUserAdsRatios(0.25f, 7, 0.7499f, 2.8f)
        assertEquals(listOf("0.25 to 0.49", "7", "0.50 to 0.74", "2.75 to 2.99"), ratios())
        setUserAdsRatios(0.2499f, 0, Float.NaN, 1f)
        assertEquals(listOf("0.00 to 0.24", "0", "NaN", "1.00 to 1.24"), ratios())
        // Minutes of the day fall into ten-minute buckets: 445 is 07:25, giving "07:20-07:29", and
        // 1439 gives "23:50-23:59". The later calls with 1440 and -1 leave the disabled value
        // unchanged.
        setUserAlarmTime(true, 445)
        setUserAlarmTime(false, 1439)
        setUserAlarmTime(false, 1440)
        setUserAlarmTime(false, -1)
        assertEquals(listOf("07:20-07:29", "23:50-23:59"), listOf(props["ALARM_TIME_ENABLED"], props["ALARM_TIME_DISABLED"]))
        setGdprAllowPersonalizedAds(AnalyticsManager2.GdprUserState.CONSENTED)
        assertEquals("CONSENTED", props["GDPR_POPUP_RESULT"])
        // The four flags map in order to GRANTED or DENIED.
        setUserAnalyticsConsent(true, false, true, false)
        assertEquals(listOf(GRANTED, DENIED, GRANTED, DENIED), firebase.consent.values.toList())

        // A null tab name still logs the event with an empty TAB_NAME, and a 150-character name is
        // cut to 100.
        clickedHomeTab(null)
        clickedHomeTab("x".repeat(150))
        // Position 4 keeps its number in the event name; position 5 is logged as 0.
        clickedSuggestionsNotificationPlayable(4)
        clickedSuggestionsNotificationPlayable(5)
        // One first-session radio click logs two events, and the play event, at index 4, carries
        // position 3.
        firstSessionAnyClick(AnalyticsManager2.FirstSessionClicks.RadioItem(3))
        permissionLocationGranted(AnalyticsManager2.LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY)
        val events = firebase.events
        assertEquals(listOf("V2_CLICKED_HOME_TAB", "V2_CLICKED_HOME_TAB", "NOTIF_SUGGESTED_PLAY_4", "NOTIF_SUGGESTED_PLAY_0",
            "FIRST_SESSION_PLAY", "FIRST_SESSION_CLICK", "LOCATION_GRANTED_POPUP_MAIN_ACTIVITY"), events.map { it.first })
        assertEquals(listOf(0, 100), events.take(2).map { it.second!!.getCharSequence("TAB_NAME")!!.length })
        assertEquals(3, events[4].second!!.getInt("FIRST_SESSION_PLAY_POSITION"))
    }

    @Test fun ratiosReportedAtStartSurviveRestart() {
        // A fresh install: no sessions, every ratio 0.
        assertEquals(listOf("0.00 to 0.24", "0", "0.00 to 0.24", "0.00 to 0.24"), ratios())
        val prefs = app.preferences
        with(CountInterstitialsAdsRatio) {
            repeat(3) { onPlaySuccess(prefs) }
            onSessionFinished(prefs)
            // Six more sessions with 0..5 interstitials: the ring of five wraps to [5, 1, 2, 3, 4].
            for (shown in 0..5) {
                repeat(shown) { onInterstitialShowed(prefs) }
                onSessionFinished(prefs)
            }
            Thread.sleep(500)
            // Recomputes the ratios from the stored counts, as at a restart. Plays per session 3/7
            // ≈ 0.43, 15 interstitials, 15/7 ≈ 2.14 per session, and a last-five mean of 15/5 = 3.
            onApplicationCreated(prefs, analytics)
        }
        assertEquals(listOf("0.25 to 0.49", "15", "2.00 to 2.24", "3.00 to 3.24"), ratios())
    }

    /**
     * A second tracker on the same preferences registers a session, and the first tracker then
     * reports both that session and the disabled first click.
     */
    @Test fun usageTrackerAndGoalEvents() {
        val tracker = app.appUsageTrackerModule
        assertEquals(1, tracker.sessionsCount)
        assertFalse(tracker.hasExecutedFirstClick())
        tracker.disableFirstClick()
        AppUsageTrackerModule(app.preferences).registerSession()
        assertTrue(tracker.hasExecutedFirstClick())
        assertEquals(2, tracker.sessionsCount)

        // Adding a favourite logs one Facebook event with this name.
        CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
        assertEquals("ADDED_RADIO_TO_FAVORITES", AppEventsLogger.loggedEvents.last())
    }
}
