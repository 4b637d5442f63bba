/*
 * Declares the reporting contract for app events and user properties. Callers invoke one method
 * per event, passing only the few values that event needs. No method has a body or a return value,
 * so each implementer must provide every method and callers get nothing back to check. Two nested
 * enums and a sealed interface of click locations give some methods a closed set of argument
 * values.
 */
package com.garlano.ituner.analytics2

interface AnalyticsManager2 {
    fun adsSawInterstitial()
    fun adsShowInterstitialFailed()
    fun clickedHomeTab(tabName: CharSequence?)
    fun clickedNationals()
    fun clickedRegionals()
    fun clickedWorld()
    fun clickedPodcasts()
    fun clickedFavorites()
    fun clickedSettings()
    fun clickedBatteryPreference()
    fun clickedListingList()
    fun clickedListingGrid()
    fun clickedRegionList()
    fun showSuggestionsNotification()
    fun clickedSuggestionsNotificationPlayable(position: Int)
    fun clickedSuggestionsNotificationListen()
    /**
     * Takes a GdprUserState rather than a Boolean, so unknown and outside-GDPR users stay distinct
     * from users who consented or rejected.
     */
    fun setGdprAllowPersonalizedAds(userState: GdprUserState)
    fun radioPlayStartSuccess()
    fun radioPlayStartFailed(stationId: Long, hasInternet: Boolean)
    fun podcastPlayStartSuccess()
    fun podcastPlayStartFailed(podcastId: Long, hasInternet: Boolean)
    fun addedToFavorites()
    fun setUserAlarmTime(isEnabled: Boolean, timeInMinutes: Int)
    fun changedClockModeSetting(enabled: Boolean)
    fun openedPlayerDetail()
    fun setCurrentLocationPermission(value: String)
    fun setCurrentListingType(useGrid: Boolean)
    fun stationPlayed(stationId: Long)
    fun listenedOver5Hours()
    fun listenedOver10Hours()
    fun usedAlarm()
    fun usedSearch()
    fun viewedRegionList()
    fun viewedRegionDetail()
    fun viewedWorldRadiosMainTop()
    fun viewedWorldRadiosByCountry()
    fun viewedWorldRadiosByAnyList()
    fun viewedWorldRadiosByGenre()
    /**
     * Both outcomes take the same branch value, so grants and rejections can be grouped by the
     * branch that was active.
     */
    fun permissionLocationGranted(branch: LocationPermissionTestBranch)
    fun permissionLocationRejected(branch: LocationPermissionTestBranch)
    fun firstSessionFirstClickInCustomTab()
    fun firstSessionFirstClickInRegions()
    fun firstSessionFirstClickInTopStations()
    fun firstSessionFirstClickInLegacyStations()
    fun firstSessionFirstClickInWorldRadios()
    fun firstSessionFirstClickInPodcasts()
    fun firstSessionFirstClickSearch()
    /**
     * Takes one FirstSessionClicks value rather than one method per location, so any location can
     * be reported. The cases that carry a position or a title keep that data inside the value.
     */
    fun firstSessionAnyClick(where: FirstSessionClicks)
    fun setFirstSessionTimestamp(timestampSeconds: Long)
    fun setFirstSessionVersionName(versionName: String)
    fun setUserAdsRatios(
        totalSuccessfulPlaysRatio: Float,
        totalInterstitials: Long,
        totalInterstitialsRatio: Float,
        interstitialsRatio: Float
    )
    fun setUserLtv(microsUSD: Long)
    fun fetchedRemoteConfigParams()
    /**
     * The four flags are reported separately, so a user may accept analytics storage while
     * rejecting ad personalization.
     */
    fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    )
    fun cmpPopupDisplayed()
    fun cmpPopupRepeatedDisplayed()
    fun cmpPopupRepeatedAccepted()
    fun cmpPopupRepeatedRejected()
    fun cmpChosePersonalizedAds()
    fun cmpChoseLimitedAds()
    fun cmpChoseNonPersonalizedAds()
    fun cmpChoseUnknown()

    enum class GdprUserState {
        UNKNOWN,
        OUTSIDE_GDPR,
        CONSENTED,
        REJECTED
    }

    enum class LocationPermissionTestBranch {
        NO_POPUP,
        POPUP_AT_MAIN_ACTIVITY,
        POPUP_INSIDE_NEAR_ME,
        AFTER_PLAY
    }

    /**
     * Because the interface is sealed, a when over it can be exhaustive without an else branch.
     * Adding a case stops such when expressions from compiling until they handle it. The data
     * objects each have a single instance, while HomeTab, PodcastItem and RadioItem compare by
     * their field, so two RadioItem(3) values are equal.
     */
    sealed interface FirstSessionClicks {
        data object Favorites : FirstSessionClicks
        data object HomeOrNationals : FirstSessionClicks
        data object Preferences : FirstSessionClicks
        data class HomeTab(val title: String) : FirstSessionClicks
        data class PodcastItem(val position: Int) : FirstSessionClicks
        data class RadioItem(val position: Int) : FirstSessionClicks
        data object Podcasts : FirstSessionClicks
        data object RegionListDetail : FirstSessionClicks
        data object RegionList : FirstSessionClicks
        data object WorldByGenre : FirstSessionClicks
        data object WorldByCountry : FirstSessionClicks
        data object World : FirstSessionClicks
        data object Search : FirstSessionClicks
    }
}
