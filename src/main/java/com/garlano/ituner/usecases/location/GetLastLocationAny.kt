package com.garlano.ituner.usecases.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.garlano.ituner.MyApplication

/**
 * The newest last known location of all providers; null when there is none or it is not
 * permitted.
 */
object GetLastLocationAny {

    operator fun invoke(): Location? {
        val manager = MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            manager.getProviders(false).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
