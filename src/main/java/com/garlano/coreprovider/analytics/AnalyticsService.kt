package com.garlano.coreprovider.analytics

import android.os.Bundle

/**
 * One analytics back end that receives the app's events and user properties.
 */
interface AnalyticsService {
    fun setUserProperty(name: String, value: String)
    fun logEvent(name: String, params: Bundle?)
    fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    )
}
