/*
 * Checks how app.uiRemoteConfig turns remote config values into settings: the fallbacks when
 * nothing is set, defaults overridden by fetched values, values that cannot be parsed, and the
 * grid spans on a wider screen. Values are set on the shared FirebaseRemoteConfig instance. The
 * derived properties such as enablePlayerMREC only change after updateRemoteState() or
 * updateVariables(), while the remote-prefixed properties read the current values directly.
 * tearDown empties both maps so the next test starts with none.
 */
package com.tordato.countryradios.remoteconfig

import com.garlano.ituner.analytics2.AnalyticsManager2.LocationPermissionTestBranch.POPUP_INSIDE_NEAR_ME
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupRemoteConfig
import com.tordato.countryradios.screens.common.tooltips.TooltipData
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipDataParser
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CountryRadiosUIRemoteConfigTest {
    private val app = CountryRadiosApplication.instance
    private val remote = FirebaseRemoteConfig.getInstance()
    private val config = app.uiRemoteConfig

    @After fun tearDown() {
        remote.setDefaults(emptyMap())
        remote.setFetchedValues(emptyMap())
    }

    /**
     * Collects, in this order: totalSpan, the ads item's span, the content span for true and for
     * false, and the ad interval. The expected lists in
     * mediumPhoneUsesTheGridOfFourUnlessTurnedOff follow the same order.
     */
    private fun spans() = with(config) {
        listOf(totalSpan, adsSpanLookup.getSpanSize(app, false), contentSpanLookup.getSpanSize(app, true),
            contentSpanLookup.getSpanSize(app, false), adapterAdInterval.getInterval())
    }

    @Test fun noValueGivesTheFallbacks() = with(config) {
        assertTrue(enablePlayerMREC)
        assertFalse(shouldRestartSplash() || showWorldTab())
        assertEquals(CmpPopupConfiguration.DEFAULT, cmpConfiguration)
        assertEquals(NearMePopupRemoteConfig.DEFAULT, showNearMePermission())
        assertEquals(TooltipDataParser.EMPTY, getTooltips())
        assertFalse(isAtLeastMediumWidth) // 320dp wide
    }

    @Test fun remoteValuesWinOverDefaults() = with(config) {
        remote.setDefaults(mapOf("ENABLE_PLAYER_DETAIL_MREC" to false, "SPLASH_1_HOUR" to true, "SHOW_WORLD_TAB" to "yes",
            "TOOLTIPS" to """{"tooltips":[{"id":"world_tab","text":"World"}]}""",
            "CONSENT_CONFIGURATION" to """{"show_popup":false,"repeat_after_days":30}"""))
        // Fetched values beat defaults key by key. SPLASH_1_HOUR is true in the defaults but 0 is
        // fetched, so shouldRestartSplash() ends false. Keys set only in the defaults, such as
        // SHOW_WORLD_TAB as yes, still apply.
        remote.setFetchedValues(mapOf("SPLASH_1_HOUR" to "0", "SHOW_LOCATION_POPUP_SETTINGS" to """{"branch":"POPUP_INSIDE_NEAR_ME"}"""))
        // Without this call the derived properties asserted below would keep the values they had
        // before the maps changed.
        updateRemoteState()
        assertFalse(enablePlayerMREC || shouldRestartSplash())
        assertTrue(showWorldTab())
        assertEquals(listOf(TooltipData("world_tab", "World")), getTooltips())
        assertEquals(CmpPopupConfiguration(false, 30), cmpConfiguration)
        assertEquals(NearMePopupRemoteConfig(POPUP_INSIDE_NEAR_ME), showNearMePermission())
    }

    /**
     * The explicit Unit is needed because the last call, assertThrows, returns the exception, and
     * JUnit only runs test methods that return void. Most rejected values fall back to false or to
     * DEFAULT. The two switches SHOW_WORLD_TAB and SPLASH_1_HOUR instead throw
     * IllegalArgumentException on maybe and on 2.
     */
    @Test fun unparsableValuesFallBackOrThrow(): Unit = with(config) {
        remote.setFetchedValues(mapOf("ENABLE_PLAYER_DETAIL_MREC" to "maybe", "USE_GRID_FOUR" to "2", "SHOW_WORLD_TAB" to "maybe",
            "SPLASH_1_HOUR" to "2", "TOOLTIPS" to "[", "CONSENT_CONFIGURATION" to "{}",
            "SHOW_LOCATION_POPUP_SETTINGS" to """{"branch":"EVERYWHERE"}"""))
        assertFalse(remoteEnablePlayerMREC || remoteUseFourItems)
        assertEquals(TooltipDataParser.EMPTY, remoteTooltips)
        assertEquals(CmpPopupConfiguration.DEFAULT, remoteCmpConfiguration)
        assertEquals(NearMePopupRemoteConfig.DEFAULT, remoteShowNearMePopup)
        assertThrows(IllegalArgumentException::class.java) { remoteShowWorldTab }
        assertThrows(IllegalArgumentException::class.java) { remoteRestartSplash }
    }

    /**
     * The qualifier makes the screen 360dp wide, which isMediumSmartphone counts as medium; the
     * other tests run at 320dp.
     */
    @Test @Config(qualifiers = "w360dp-h640dp")
    fun mediumPhoneUsesTheGridOfFourUnlessTurnedOff() {
        assertTrue(config.isMediumSmartphone)
        assertEquals(listOf(4, 4, 1, 4, 15), spans())
        // With USE_GRID_FOUR off, updateVariables() recomputes the spans: total 3 instead of 4 and
        // ad interval 12 instead of 15.
        remote.setDefaults(mapOf("USE_GRID_FOUR" to false))
        config.updateVariables()
        assertEquals(listOf(3, 3, 1, 3, 12), spans())
    }
}
