// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served:
// keeps the events, user properties and consent it receives in memory and writes them to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Bundle?>>()
    val userProperties = mutableMapOf<String, String?>()
    val consent = mutableMapOf<ConsentType, ConsentStatus>()

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name $params")
        events += name to params
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name = $value")
        userProperties[name] = value
    }

    fun setConsent(consentSettings: Map<ConsentType, ConsentStatus>) {
        Log.i(TAG, "consent $consentSettings")
        consent += consentSettings
    }

    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
