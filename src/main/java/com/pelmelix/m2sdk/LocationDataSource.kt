package com.pelmelix.m2sdk

import android.content.Context
import android.location.Location
import android.location.LocationManager

class LocationDataSource {
    /** The last location any provider delivered (needs a location permission). */
    fun lastLocation(context: Context): Location? =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
}
