package com.garlano.ituner.application

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Counts the app's sessions and remembers whether the first click of the first session was made,
 * in the app's preferences.
 */
class AppUsageTrackerModule(private val preferences: SharedPreferences) {

    val sessionsCount: Int get() = preferences.getInt(KEY_SESSIONS, 0)

    fun registerSession() = preferences.edit { putInt(KEY_SESSIONS, sessionsCount + 1) }

    fun hasExecutedFirstClick() = preferences.getBoolean(KEY_FIRST_CLICK, false)

    fun disableFirstClick() = preferences.edit { putBoolean(KEY_FIRST_CLICK, true) }

    private companion object {
        const val KEY_SESSIONS = "pref_usage_sessions_count"
        const val KEY_FIRST_CLICK = "pref_usage_first_click_done"
    }
}
