/*
 * Turns app-level analytics calls into named events and user properties and sends each one to
 * every AnalyticsService given at construction. Most methods build a fixed event name, sometimes
 * with a Bundle of parameters, and pass it to the top-level logEvent. The rest compute a property
 * value and pass it to setUserProperty, and both helpers loop over the same services list. Some
 * values are coarsened first: alarm times into ten-minute windows, ratios into quarter bands, tab
 * names to 100 characters and notification positions to 0..4. The class keeps no mutable state, so
 * its methods can be called in any order.
 */
package com.garlano.ituner.analytics2

import android.os.Bundle
import androidx.core.os.bundleOf
import com.garlano.ituner.analytics2.AnalyticsManager2.GdprUserState
import com.garlano.ituner.analytics2.AnalyticsManager2.LocationPermissionTestBranch
import com.garlano.coreprovider.analytics.AnalyticsService
import timber.log.Timber
import java.util.Locale
import kotlin.math.abs

/**
 * Stateless implementation of AnalyticsManager2 whose only field is the services list, which every
 * method forwards to through setUserProperty, logEvent or a direct per-service call; an empty list
 * makes every method a no-op apart from its Timber logging.
 */
class AnalyticsManager2Impl(
    private val services: List<AnalyticsService>
) : AnalyticsManager2 {

    override fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    ) {
        // Consent goes straight to each service's own setUserAnalyticsConsent with the four flags
        // unchanged, rather than through setUserProperty, and services are visited in list order.
        services.forEach {
            it.setUserAnalyticsConsent(
                analyticsStorageAccepted,
                adStorageAccepted,
                adUserDataAccepted,
                adPersonalizationAccepted
            )
        }
    }

    override fun setGdprAllowPersonalizedAds(userState: GdprUserState) {
        Timber.d("setGdprAllowPersonalizedAds => $userState")
        // An explicit mapping keeps the reported property values fixed to these strings rather
        // than tying them to the enum constant names.
        val value =  when (userState) {
            GdprUserState.UNKNOWN -> "UNKNOWN"
            GdprUserState.OUTSIDE_GDPR -> "OUTSIDE_GDPR"
            GdprUserState.CONSENTED -> "CONSENTED"
            GdprUserState.REJECTED -> "REJECTED"
        }
        setUserProperty(services, "GDPR_POPUP_RESULT", value)
    }

    override fun setCurrentListingType(useGrid: Boolean) {
        // Reports the current layout as one of two fixed values, GRID or LIST, under a single
        // property.
        val value = if (useGrid) "GRID" else "LIST"
        setUserProperty(services, "RADIOS_LISTING_TYPE", value)
    }

    override fun setUserLtv(microsUSD: Long) {
        // Sent as a plain decimal string of the raw Long, so 1500000 becomes "1500000" with no
        // scaling.
        setUserProperty(services, "USER_LTV", microsUSD.toString())
    }

    override fun setFirstSessionTimestamp(timestampSeconds: Long) {
        setUserProperty(services, "FIRST_SESSION_TIMESTAMP", timestampSeconds.toString())
    }

    override fun setFirstSessionVersionName(versionName: String) {
        setUserProperty(services, "FIRST_SESSION_VERSION", versionName)
    }

    override fun setCurrentLocationPermission(value: String) {
        // An empty value is dropped, so the property keeps whatever value was last sent for it.
        if (value.isEmpty()) return
        setUserProperty(services, "CURRENT_LOCATION", value)
    }

    override fun setUserAlarmTime(isEnabled: Boolean, timeInMinutes: Int) {
        // Only 0..1439, the minutes of one day, are accepted; anything else returns without
        // reporting.
        if (timeInMinutes < 0 || timeInMinutes >= 24 * 60) return

        // The enabled flag picks the property name itself, so enabled and disabled times are
        // stored under two separate properties.
        val alarmState = if (isEnabled) "ALARM_TIME_ENABLED" else "ALARM_TIME_DISABLED"
        // Locale.ROOT keeps the digits ASCII whatever the device locale is.
        val locale = Locale.ROOT
        val hours = timeInMinutes / 60
        // Integer division rounds the minutes down to a multiple of ten; for 458 minutes, hours is
        // 7 and 38 becomes 30, giving "07:30-07:39".
        val minutesRange = (timeInMinutes % 60) / 10 * 10
        val timeRange = String.format(locale, "%02d:%02d", hours, minutesRange) +
                "-" + String.format(locale, "%02d:%02d", hours, minutesRange + 9)
        setUserProperty(services, alarmState, timeRange)
    }

    override fun setUserAdsRatios(
        totalSuccessfulPlaysRatio: Float,
        totalInterstitials: Long,
        totalInterstitialsRatio: Float,
        interstitialsRatio: Float
    ) {
        // The three ratios are bucketed into quarter ranges by roundToFloatRange, while the
        // interstitial count is sent exact.
        setUserProperty(services, "plays_sessions_rate", roundToFloatRange(totalSuccessfulPlaysRatio))
        setUserProperty(services, "interstitials_count", totalInterstitials.toString())
        setUserProperty(services, "interstitials_rate", roundToFloatRange(totalInterstitialsRatio))
        setUserProperty(services, "interstitial_rate_last_5", roundToFloatRange(interstitialsRatio))
    }

    override fun clickedFavorites() {
        Timber.d("clickedFavorites()")
        logEvent(services, "V2_CLICKED_FAVORITES")
    }

    override fun clickedNationals() {
        Timber.d("clickedNationals()")
        logEvent(services, "V2_CLICKED_NATIONALS")
    }

    override fun clickedRegionals() {
        Timber.d("clickedRegionals()")
        logEvent(services, "V2_CLICKED_REGIONALS")
    }

    override fun clickedWorld() {
        Timber.d("clickedWorld()")
        logEvent(services, "V2_CLICKED_WORLD")
    }

    override fun clickedPodcasts() {
        Timber.d("clickedPodcasts()")
        logEvent(services, "V2_CLICKED_PODCASTS")
    }

    override fun clickedSettings() {
        Timber.d("clickedSettings()")
        logEvent(services, "V2_CLICKED_SETTINGS")
    }

    override fun clickedHomeTab(tabName: CharSequence?) {
        // A null tab name becomes empty, and anything over 100 characters is cut before it goes
        // into the TAB_NAME parameter.
        val trimmedName = trimEventValueParameter(tabName ?: "")
        Timber.d("clickedNationalsTab() => $trimmedName")
        val param = Bundle()
        param.putCharSequence("TAB_NAME", trimmedName)
        logEvent(services, "V2_CLICKED_HOME_TAB", param)
    }

    override fun clickedRegionList() {
        Timber.d("clickedRegionList()")
        logEvent(services, "V2_CLICKED_REGION_LIST")
    }

    override fun viewedRegionList() {
        Timber.d("viewedRegionList()")
        logEvent(services, "V2_VIEWED_REGION_LIST")
    }

    override fun viewedRegionDetail() {
        Timber.d("viewedRegionDetail()")
        logEvent(services, "V2_VIEWED_REGION_DETAIL")
    }

    override fun viewedWorldRadiosMainTop() {
        Timber.d("viewedWorldRadiosMainTop()")
        logEvent(services, "V2_VIEWED_WORLD_MAIN_TOP")
    }

    override fun viewedWorldRadiosByGenre() {
        Timber.d("viewedWorldRadiosByGenre()")
        logEvent(services, "V2_VIEWED_WORLD_BY_GENRE")
    }

    override fun viewedWorldRadiosByCountry() {
        Timber.d("viewedWorldRadiosByCountry()")
        logEvent(services, "V2_VIEWED_WORLD_BY_COUNTRY")
    }

    override fun viewedWorldRadiosByAnyList() {
        Timber.d("viewedWorldRadiosByAnyList()")
        logEvent(services, "V2_VIEWED_WORLD_RADIOS_BY_X_LIST")
    }

    override fun listenedOver5Hours() {
        Timber.d("listenedOver5Hours()")
        logEvent(services, "V2_LISTENED_OVER_5_HOURS")
    }

    override fun listenedOver10Hours() {
        Timber.d("listenedOver10Hours()")
        logEvent(services, "V2_LISTENED_OVER_10_HOURS")
    }

    override fun stationPlayed(stationId: Long) {
        Timber.d("stationPlayed()")
        val param = Bundle()
        // The id is stored as a string parameter rather than a long.
        param.putString("STATION_ID", stationId.toString())
        logEvent(services, "PLAYED_STATION", param)
    }

    override fun radioPlayStartSuccess() {
        Timber.d("radioPlayStartSuccess()")
        logEvent(services, "V3_RADIO_PLAY_SUCCESS")
    }

    override fun radioPlayStartFailed(stationId: Long, hasInternet: Boolean) {
        Timber.d("radioPlayStartFailed()")
        // HAS_INTERNET is sent as the string "true" or "false".
        val param = bundleOf("HAS_INTERNET" to hasInternet.toString())
        logEvent(services, "V3_RADIO_PLAY_FAILED", param)
    }

    override fun podcastPlayStartSuccess() {
        Timber.d("podcastPlayStartSuccess()")
        logEvent(services, "V3_PODCAST_PLAY_SUCCESS")
    }

    override fun podcastPlayStartFailed(podcastId: Long, hasInternet: Boolean) {
        Timber.d("podcastPlayStartFailed()")
        // Same parameter shape as the radio failure event, under a different event name.
        val param = bundleOf("HAS_INTERNET" to hasInternet.toString())
        logEvent(services, "V3_PODCAST_PLAY_FAILED", param)
    }

    override fun usedSearch() {
        Timber.d("usedSearch()")
        logEvent(services, "V2_USED_SEARCH")
    }

    override fun openedPlayerDetail() {
        Timber.d("openedPlayerDetail()")
        logEvent(services, "OPENED_PLAYER_DETAIL")
    }

    override fun changedClockModeSetting(enabled: Boolean) {
        Timber.d("changedClockModeSetting($enabled)")
        // The flag selects between two separate event names rather than sending one event with a
        // parameter.
        val record = if (enabled) "CLOCK_MODE_ENABLED" else "CLOCK_MODE_DISABLED"
        logEvent(services, record)
    }

    override fun addedToFavorites() {
        Timber.d("addedToFavorites()")
        logEvent(services, "V2_ADDED_TO_FAVORITES")
    }

    override fun usedAlarm() {
        Timber.d("usedAlarm()")
        logEvent(services, "V2_USED_ALARM")
    }

    override fun clickedListingList() {
        Timber.d("clickedListingList()")
        logEvent(services, "V2_CLICKED_LISTING_LIST")
    }

    override fun clickedListingGrid() {
        Timber.d("clickedListingGrid()")
        logEvent(services, "V2_CLICKED_LISTING_GRID")
    }

    override fun clickedBatteryPreference() {
        Timber.d("clickedBatteryPreference()")
        logEvent(services, "V2_BATTERY_PREFERENCE_CLICKED")
    }

    override fun adsSawInterstitial() {
        Timber.d("adsSawInterstitial()")
        logEvent(services, "ADS_SAW_INTERSTITIAL")
    }

    override fun adsShowInterstitialFailed() {
        Timber.d("adsShowInterstitialFailed()")
        logEvent(services, "ADS_SHOW_INTERSTITIAL_FAILED")
    }

    override fun showSuggestionsNotification() {
        Timber.d("showSuggestionsNotification()")
        logEvent(services, "NOTIF_SUGGESTED_SHOW_NOTIFICATION")
    }

    override fun clickedSuggestionsNotificationListen() {
        Timber.d("clickedSuggestionsNotificationListen()")
        logEvent(services, "NOTIF_SUGGESTED_LISTEN")
    }

    override fun clickedSuggestionsNotificationPlayable(position: Int) {
        Timber.d("clickedSuggestionsNotificationPlayable()")
        // Positions 1 to 4 are kept and every other value, including 0 and negatives, collapses to
        // 0, so position 7 logs NOTIF_SUGGESTED_PLAY_0.
        val cleanPosition = when (position) {
            in 1..4 -> position
            else -> 0
        }

        logEvent(services, "NOTIF_SUGGESTED_PLAY_$cleanPosition")
    }

    override fun permissionLocationGranted(branch: LocationPermissionTestBranch) {
        // Each branch maps to a short title that forms the event name's suffix;
        // POPUP_INSIDE_NEAR_ME gives LOCATION_GRANTED_POPUP_NEAR_ME.
        val branchTitle = when (branch) {
            LocationPermissionTestBranch.NO_POPUP -> "NO_POPUP"
            LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY -> "POPUP_MAIN_ACTIVITY"
            LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME -> "POPUP_NEAR_ME"
            LocationPermissionTestBranch.AFTER_PLAY -> "AFTER_PLAY"
        }
        val name = "LOCATION_GRANTED_$branchTitle"
        logEvent(services, name)
    }

    override fun permissionLocationRejected(branch: LocationPermissionTestBranch) {
        // Same branch titles as the granted case, used with the LOCATION_REJECTED_ prefix.
        val branchTitle = when (branch) {
            LocationPermissionTestBranch.NO_POPUP -> "NO_POPUP"
            LocationPermissionTestBranch.POPUP_AT_MAIN_ACTIVITY -> "POPUP_MAIN_ACTIVITY"
            LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME -> "POPUP_NEAR_ME"
            LocationPermissionTestBranch.AFTER_PLAY -> "AFTER_PLAY"
        }
        val name = "LOCATION_REJECTED_$branchTitle"
        logEvent(services, name)
    }

    override fun fetchedRemoteConfigParams() {
        Timber.d("fetchedRemoteConfigParams()")
        logEvent(services, "FETCHED_REMOTE_CONFIG_DATA")
    }

    override fun firstSessionFirstClickInTopStations() {
        Timber.d("firstSessionFirstClickInTopStations()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM")
    }

    override fun firstSessionFirstClickInCustomTab() {
        Timber.d("firstSessionFirstClickInCustomTab()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM_CUSTOM_TAB")
    }

    override fun firstSessionFirstClickInPodcasts() {
        Timber.d("firstSessionFirstClickInPodcasts()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM_PODCASTS")
    }

    override fun firstSessionFirstClickInLegacyStations() {
        Timber.d("firstSessionFirstClickInLegacyStations()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM_LEGACY_STATIONS")
    }

    override fun firstSessionFirstClickInRegions() {
        Timber.d("firstSessionFirstClickInLegacyStations()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM_LOCALS")
    }

    override fun firstSessionFirstClickInWorldRadios() {
        Timber.d("firstSessionFirstClickInLegacyStations()")
        logEvent(services, "FIRST_CLICK_PLAY_ITEM_WORLD_RADIOS")
    }

    override fun firstSessionFirstClickSearch() {
        Timber.d("firstSessionFirstClickSearch()")
        logEvent(services, "FIRST_CLICK_SEARCH")
    }

    override fun firstSessionAnyClick(where: AnalyticsManager2.FirstSessionClicks) {
        Timber.d("firstSessionAnyClick: $where")
        // Object cases map to fixed labels, while the three item-style cases are matched by type,
        // and HomeTab puts its title into the label.
        val whereTitle = when(where) {
            AnalyticsManager2.FirstSessionClicks.Favorites -> "Favorites"
            AnalyticsManager2.FirstSessionClicks.HomeOrNationals -> "Home or Nationals"
            AnalyticsManager2.FirstSessionClicks.Podcasts -> "Podcasts"
            AnalyticsManager2.FirstSessionClicks.Preferences -> "Preferences"
            AnalyticsManager2.FirstSessionClicks.RegionList -> "Region List"
            AnalyticsManager2.FirstSessionClicks.RegionListDetail -> "Region List Detail"
            AnalyticsManager2.FirstSessionClicks.World -> "World tab"
            AnalyticsManager2.FirstSessionClicks.WorldByGenre -> "World by Genre"
            AnalyticsManager2.FirstSessionClicks.WorldByCountry -> "World by Country"
            AnalyticsManager2.FirstSessionClicks.Search -> "Search"
            is AnalyticsManager2.FirstSessionClicks.PodcastItem -> "Podcast play item"
            is AnalyticsManager2.FirstSessionClicks.RadioItem -> "Radio play item"
            is AnalyticsManager2.FirstSessionClicks.HomeTab -> "Home tab: ${where.title}"
        }

        // Only podcast and radio play items carry a position; every other click yields null and
        // skips the extra event.
        val position = when (where) {
            is AnalyticsManager2.FirstSessionClicks.PodcastItem -> where.position
            is AnalyticsManager2.FirstSessionClicks.RadioItem -> where.position
            else -> null
        }

        // Play items produce two events, FIRST_SESSION_PLAY with the position and then
        // FIRST_SESSION_CLICK; all other clicks produce only the second.
        if (position != null) {
            Timber.d("firstSession play position: $position")
            val paramsPosition = bundleOf("FIRST_SESSION_PLAY_POSITION" to position)
            logEvent(services, "FIRST_SESSION_PLAY", paramsPosition)
        }

        // The label built above is the only parameter of the click event.
        val params = bundleOf("FIRST_SESSION_CLICK_WHERE" to whereTitle)
        logEvent(services, "FIRST_SESSION_CLICK", params)
    }

    override fun cmpPopupDisplayed() {
        Timber.d("cmpPopupDisplayed()")
        logEvent(services, "CMP_CONSENT_SHOW_POPUP")
    }

    override fun cmpChosePersonalizedAds() {
        Timber.d("cmpChosePersonalizedAds")
        logEvent(services, "CMP_ALLOW_PERSONALIZED_ADS")
    }

    override fun cmpChoseNonPersonalizedAds() {
        Timber.d("cmpChoseNonPersonalizedAds")
        logEvent(services, "CMP_NON_PERSONALIZED_ADS")
    }

    override fun cmpChoseLimitedAds() {
        Timber.d("cmpChoseLimitedAds")
        logEvent(services, "CMP_LIMITED_ADS")
    }

    override fun cmpChoseUnknown() {
        Timber.d("cmpChoseUnknown")
        logEvent(services, "CMP_UNKNOWN")
    }

    override fun cmpPopupRepeatedDisplayed() {
        Timber.d("cmpPopupRepeatedDisplayed()")
        logEvent(services, "CMP_CONSENT_SHOW_REPOPUP")
    }

    override fun cmpPopupRepeatedAccepted() {
        Timber.d("cmpPopupRepeatedAccepted()")
        logEvent(services, "CMP_CONSENT_ACCEPTED_REPOPUP")
    }

    override fun cmpPopupRepeatedRejected() {
        Timber.d("cmpPopupRepeatedRejected()")
        logEvent(services, "CMP_CONSENT_REJECTED_REPOPUP")
    }

    /**
     * Caps an event parameter value at 100 characters.
     */
    private fun trimEventValueParameter(string: CharSequence): CharSequence {
        // A sequence of up to 100 characters comes back as is; a longer one keeps indices 0 to 99,
        // which is exactly 100 characters.
        return if (string.length > 100) {
            return string.subSequence(0 until 100)
        } else string
    }

    /**
     * e.g. 0.3 --> "0.25 to 0.49"
     * @return a string describing the float range as '0.25 to 0.49', or the value itself as a string if no range matches
     */
    private fun roundToFloatRange(value: Float): String {
        // Taking abs of the remainder keeps the fraction non-negative for negative input; for 2.8
        // the fraction is about 0.8 and the integer part 2, giving "2.75 to 2.99".
        val decimalPart = abs(value % 1f)
        val integerPart = (value - decimalPart).toInt()
        // Each band has a half-open lower bound so that every finite fraction in [0, 1) falls into
        // exactly one branch. NaN, and infinity, whose remainder is NaN, fail every comparison and
        // reach the else branch, which returns "NaN" or "Infinity".
        return when {
            decimalPart >= 0.0f && decimalPart < 0.25f -> integerPart.toString() + ".00 to " + integerPart + ".24"
            decimalPart >= 0.25f && decimalPart < 0.50f -> integerPart.toString() + ".25 to " + integerPart + ".49"
            decimalPart >= 0.50f && decimalPart < 0.75f -> integerPart.toString() + ".50 to " + integerPart + ".74"
            decimalPart >= 0.75f -> integerPart.toString() + ".75 to " + integerPart + ".99"
            else -> value.toString()
        }
    }
}

/**
 * Sends one property to each service in list order; if a service throws, the services after it in
 * the list are not reached for that call.
 */
internal fun setUserProperty(services: List<AnalyticsService>, userProperty: String, value: String)
{
    for (analytics in services) analytics.setUserProperty(userProperty, value)
}

/**
 * Sends one event to each service in list order; with the default null Bundle the event goes out
 * without parameters.
 */
internal fun logEvent(services: List<AnalyticsService>, eventName: String, eventValue: Bundle? = null)
{
    for (analytics in services) analytics.logEvent(eventName, eventValue)
}
