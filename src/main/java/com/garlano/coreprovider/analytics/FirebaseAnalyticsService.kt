/*
 * Forwards user properties, events and consent choices to the Firebase Analytics instance for the
 * given context. Only consent adds logic: its four booleans become a map from Firebase consent
 * types to granted or denied.
 */
package com.garlano.coreprovider.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType

/**
 * Hands every call on to Firebase Analytics.
 */
class FirebaseAnalyticsService(context: Context) : AnalyticsService {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun setUserProperty(name: String, value: String) = analytics.setUserProperty(name, value)

    override fun logEvent(name: String, params: Bundle?) = analytics.logEvent(name, params)

    override fun setUserAnalyticsConsent(
        analyticsStorageAccepted: Boolean,
        adStorageAccepted: Boolean,
        adUserDataAccepted: Boolean,
        adPersonalizationAccepted: Boolean
    ) {
        // For example, adStorageAccepted = false gives AD_STORAGE mapped to DENIED.
        fun status(accepted: Boolean) = if (accepted) ConsentStatus.GRANTED else ConsentStatus.DENIED
        // All four consent types are sent on every call, so each call sets every one of them.
        analytics.setConsent(
            mapOf(
                ConsentType.ANALYTICS_STORAGE to status(analyticsStorageAccepted),
                ConsentType.AD_STORAGE to status(adStorageAccepted),
                ConsentType.AD_USER_DATA to status(adUserDataAccepted),
                ConsentType.AD_PERSONALIZATION to status(adPersonalizationAccepted),
            )
        )
    }
}
