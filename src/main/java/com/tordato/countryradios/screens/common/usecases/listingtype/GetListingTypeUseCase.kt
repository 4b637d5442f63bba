package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import com.garlano.ituner.MyApplication

/** The app-wide listing type; LIST until the user picks the grid. */
object GetListingTypeUseCase {

    internal const val KEY_GRID_ENABLED = "listing_type_grid_enabled"

    operator fun invoke(application: Application): ListingType =
        if ((application as MyApplication).preferences.getBoolean(KEY_GRID_ENABLED, false)) ListingType.GRID else ListingType.LIST
}
