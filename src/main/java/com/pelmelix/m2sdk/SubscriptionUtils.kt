package com.pelmelix.m2sdk

import android.content.Context
import android.telephony.SubscriptionManager

internal object SubscriptionUtils {
    class DefaultSubscription(val id: Int)

    /** The subscription that carries mobile data by default. */
    fun getDefaultSubscriptionInfo(context: Context) =
        DefaultSubscription(SubscriptionManager.getDefaultDataSubscriptionId())
}
