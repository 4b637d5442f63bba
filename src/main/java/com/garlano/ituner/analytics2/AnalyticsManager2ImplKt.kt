package com.garlano.ituner.analytics2

import android.os.Bundle

import com.garlano.coreprovider.analytics.AnalyticsService

/**
 * Sets the property on every service in list order; an empty list sets nothing.
 */
internal fun setUserProperty(services: List<AnalyticsService>, userProperty: String, value: String)
{
    for (analytics in services) analytics.setUserProperty(userProperty, value)
}

/**
 * Sends the event to every service in list order; an empty list logs nothing.
 */
internal fun logEvent(services: List<AnalyticsService>, eventName: String, eventValue: Bundle? = null)
{
    for (analytics in services) analytics.logEvent(eventName, eventValue)
}
