// Stand-in for Facebook's app-events logger (com.facebook.android:facebook-core), which needs the
// maker's app id and the network: records the logged event names in memory and writes them to the log.
package com.facebook.appevents

import android.content.Context
import android.util.Log

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String) {
        Log.i("AppEventsLogger", "event $eventName")
        loggedEvents += eventName
    }

    companion object {
        val loggedEvents = mutableListOf<String>()

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger()
    }
}
