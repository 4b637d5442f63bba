package com.tordato.countryradios.analytics

import android.content.Context
import com.facebook.appevents.AppEventsLogger

/** Goal events reported to Facebook's app events. */
class FacebookGoalEvents(context: Context) {

    private val logger = AppEventsLogger.newLogger(context)

    fun addedRadioToFavorites() = logger.logEvent("ADDED_RADIO_TO_FAVORITES")
}
