package com.garlano.mytuner.dataprovider.helpers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * App-internal broadcasts: they stay in this package and are delivered on the main looper.
 */
object EventsHelper {

    const val USER_SELECTED_UPDATE = "com.garlano.mytuner.events.USER_SELECTED_UPDATE"
    const val LIST_PRESENTATION_TYPE_CHANGED = "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED"
    const val LOCATION_UPDATED = "com.garlano.mytuner.location.LOCATION_UPDATED"

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, vararg actions: String) {
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
    }

    @JvmStatic
    fun sendEvent(context: Context, action: String) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }
}
