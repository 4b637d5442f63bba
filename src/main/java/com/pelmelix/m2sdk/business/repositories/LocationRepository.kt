package com.pelmelix.m2sdk.business.repositories

import android.content.Context
import com.pelmelix.m2sdk.LocationDataSource
import com.pelmelix.m2sdk.business.models.M2Location

class LocationRepository(private val context: Context, private val dataSource: LocationDataSource) {
    /** The device's last known location, null when there is none. */
    fun getLocation(): M2Location? = dataSource.lastLocation(context)?.let {
        M2Location(it.time, it.latitude, it.longitude, it.accuracy, it.provider)
    }
}
