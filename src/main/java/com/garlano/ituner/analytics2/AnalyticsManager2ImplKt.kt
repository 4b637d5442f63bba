package com.garlano.ituner.analytics2

import android.os.Bundle

import com.garlano.coreprovider.analytics.AnalyticsService

/**
 * Sets the property on every service in list order; an empty list sets nothing.
 */
private fun List<AnalyticsService>.setUserProperty(userProperty: String, value: String)
{
    for (analytics in this) analytics.setUserProperty(userProperty, value)
}

/**
 * Sends the event to every service in list order; an empty list logs nothing.
 */
private fun List<AnalyticsService>.logEvent(eventName: String, eventValue: Bundle? = null)
{
    for (analytics in this) analytics.logEvent(eventName, eventValue)
}
