/*
 * Reads UI settings from Firebase Remote Config and combines them with the device's screen to pick
 * grid and ad layout behaviour. Each remote* getter queries FirebaseRemoteConfig on every access.
 * It accepts a value only when its source is remote or in-app default, and otherwise falls back to
 * a fixed value. updateVariables copies several of these getters into private fields. The init
 * block fills those fields once at construction, and updateRemoteState refreshes them. The span
 * and ad-interval getters mix the cached useFourItems flag with live screen checks, so they
 * reflect the window at call time.
 */
package com.tordato.countryradios.remoteconfig

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.tordato.countryradios.R
import com.tordato.countryradios.remoteconfig.cmppopup.CmpPopupConfiguration
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupParser
import com.tordato.countryradios.remoteconfig.nearme.NearMePopupRemoteConfig
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.tordato.countryradios.screens.common.tooltips.TooltipData
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipDataParser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class CountryRadiosUIRemoteConfig(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2
) {

    /**
     * Cached copies of the matching remote* getters, written only by updateVariables; accessors
     * such as shouldRestartSplash and showWorldTab return these rather than querying Remote Config
     * again.
     */
    private var showNearMePopup: NearMePopupRemoteConfig = NearMePopupRemoteConfig.DEFAULT
    private var useFourItems = false
    var enablePlayerMREC = false
        private set
    private var restartSplash = false
    private var showWorldTab = false
    var cmpConfiguration: CmpPopupConfiguration = CmpPopupConfiguration.DEFAULT
        private set

    init {
        // Fills the cached fields immediately, so they hold whatever Remote Config reports at
        // construction time until updateRemoteState is called.
        updateVariables()
    }

    /**
     * Reloads the cached values from remote config.
     */
    fun updateRemoteState() {
        updateVariables()
        generateABTestingEvents()
    }

    fun updateVariables() {
        showNearMePopup = remoteShowNearMePopup
        useFourItems = remoteUseFourItems
        enablePlayerMREC = remoteEnablePlayerMREC
        restartSplash = remoteRestartSplash
        showWorldTab = remoteShowWorldTab
        cmpConfiguration = remoteCmpConfiguration
    }

    fun generateABTestingEvents() {
    }

    /**
     * True only when both checks pass, e.g. a device whose span resource is 3 and whose width is
     * 360 dp.
     */
    val isMediumSmartphone: Boolean get() = isSmartphone && isAtLeastMediumWidth

    val isSmartphone: Boolean
        get() {
            // The device class comes from the resource-qualified span total; any value other than
            // 3 counts as not a smartphone.
            return application.resources.getInteger(R.integer.v_best_span_total) == 3
        }

    val isAtLeastMediumWidth: Boolean
        @SuppressLint("NewApi")
        get() {
            val wm = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val density = application.resources.displayMetrics.density

            // Below API 30 this reads the default display's real size; from R on it reads the
            // current window bounds. Either way, pixels are divided by density to get dp, e.g.
            // 1080 px at density 3.0 gives 360 dp, which passes the 330 threshold.
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val outSize = Point()
                @Suppress("DEPRECATION") wm.defaultDisplay.getRealSize(outSize)
                outSize.x / density >= 330
            } else {
                val currentBounds = wm.currentWindowMetrics.bounds
                val width = currentBounds.width() / density
                width >= 330
            }
        }

    fun showNearMePermission(): NearMePopupRemoteConfig {
        // Reads the live getter, not the cached showNearMePopup field, so each call queries Remote
        // Config again.
        return remoteShowNearMePopup
    }

    val remoteShowNearMePopup: NearMePopupRemoteConfig
        get() {
            var result: NearMePopupRemoteConfig = NearMePopupRemoteConfig.DEFAULT
            val remoteConfigValue = FirebaseRemoteConfig.getInstance().getValue(
                "SHOW_LOCATION_POPUP_SETTINGS"
            )
            // A value with static source, meaning neither remote nor default exists, keeps
            // DEFAULT.
            if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {

                // Any parse exception is swallowed and result stays DEFAULT.
                runCatching {
                    result = NearMePopupParser.parse(remoteConfigValue.asString())
                }
            }
            return result
        }

    /** Total span: 4 on medium smartphones using four items, otherwise v_best_span_total */
    val totalSpan: Int
        get() {
            // For example, a medium smartphone with USE_GRID_FOUR enabled gets 4 columns instead
            // of the resource value 3.
            return if (isMediumSmartphone && useFourItems) {
                4
            } else {
                application.resources.getInteger(R.integer.v_best_span_total)
            }
        }

    val adsSpanLookup: GetContentAdsSpanSize
        get() {
            return if (isMediumSmartphone && useFourItems) {
                // Every ad item spans all 4 columns of the four-item grid.
                GetContentAdsSpanSize { _, _ -> 4 }
            } else {
                GetContentAdsSpanSize.DefaultGetAdsSpan
            }
        }

    val contentSpanLookup: GetContentAdsSpanSize
        get() {
            return if (isMediumSmartphone && useFourItems) {
                // The span is 1 when isList is true and 4 otherwise; the first argument is
                // ignored.
                GetContentAdsSpanSize { _, isList ->
                    if (isList) {
                        1
                    } else {
                        4
                    }
                }
            } else {
                GetContentAdsSpanSize.DefaultGetContentSpan
            }
        }

    val adapterAdInterval: GetAdapterAdInterval
        get() {
            return if (isMediumSmartphone && useFourItems) {
                // Constant interval of 15, used only in the four-item grid case.
                GetAdapterAdInterval { 15 }
            } else {
                GetAdapterAdInterval.Default
            }
        }

    val remoteUseFourItems: Boolean
        get() {
            val remoteConfigValue = FirebaseRemoteConfig.getInstance()
                .getValue("USE_GRID_FOUR")

            // A remote or default value is read as a boolean, and an unparseable one yields false.
            if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
            || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
                return runCatching {
                    remoteConfigValue.asBoolean()
                }.getOrDefault(false)
            }

            // With a static source, meaning no value anywhere, the four-item grid is enabled.
            return true
        }

    val remoteEnablePlayerMREC: Boolean
        get() {
            val remoteConfigValue = FirebaseRemoteConfig.getInstance()
                .getValue("ENABLE_PLAYER_DETAIL_MREC")

            if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
                return runCatching {
                    remoteConfigValue.asBoolean()
                }.getOrDefault(false)
            }

            // Likewise, a static source enables the player MREC, while a bad remote or default
            // value disables it.
            return true
        }

    fun getTooltips(): List<TooltipData> {
        return remoteTooltips
    }

    val remoteTooltips: List<TooltipData>
        get() {
            val remoteConfigValue = FirebaseRemoteConfig.getInstance()
                .getValue("TOOLTIPS")

            var result: List<TooltipData> = TooltipDataParser.EMPTY
            if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {

                runCatching {
                    // Parse failures leave TooltipDataParser.EMPTY as the result.
                    result = TooltipDataParser.parseRoot(remoteConfigValue.asString())
                }
            }
            return result
        }

    val remoteRestartSplash: Boolean
        /**
         * Keeps the JVM getter name getRestartSplash for Java callers.
         */
        @JvmName("getRestartSplash")
        get() {
        val remoteConfigValue = FirebaseRemoteConfig.getInstance()
            .getValue("SPLASH_1_HOUR")

        if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
            || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
            // Unlike the getters above, asBoolean is not wrapped in runCatching, so a non-boolean
            // value throws to the caller, including from the constructor through updateVariables.
            return remoteConfigValue.asBoolean()
        }

        // A static source means false.
        return false
    }

    fun shouldRestartSplash(): Boolean {
        return restartSplash
    }

    val remoteShowWorldTab: Boolean get() {
        val remoteConfigValue = FirebaseRemoteConfig.getInstance()
            .getValue("SHOW_WORLD_TAB")

        if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
            || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
            // Same handling as SPLASH_1_HOUR: an invalid value throws, and a static source gives
            // false.
            return remoteConfigValue.asBoolean()
        }

        return false
    }

    fun showWorldTab(): Boolean {
        return showWorldTab
    }

    val remoteCmpConfiguration: CmpPopupConfiguration get() {
        val remoteConfigValue = FirebaseRemoteConfig.getInstance()
            .getValue("CONSENT_CONFIGURATION")

        var result = CmpPopupConfiguration.DEFAULT
        if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
            || remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {

            runCatching {
                // Parse failures leave CmpPopupConfiguration.DEFAULT.
                result = CmpPopupConfiguration.parse(remoteConfigValue.asString())
            }
        }
        return result
    }
}
