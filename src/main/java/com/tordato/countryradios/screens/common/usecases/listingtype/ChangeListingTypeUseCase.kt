/*
 * Saves the listing type under GetListingTypeUseCase's key, reports it to analytics, then
 * broadcasts the change.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.mytuner.dataprovider.helpers.EventsHelper

/**
 * Stores the app-wide listing type, reports it, and tells every open list through
 * LIST_PRESENTATION_TYPE_CHANGED.
 */
class ChangeListingTypeUseCase(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2,
) {
    /**
     * The preference is written first because apply updates the in-memory value at once. Anything
     * that reacts to the event by reading GetListingTypeUseCase therefore already sees the new
     * type. The cast throws if application is not a MyApplication.
     */
    operator fun invoke(isGridEnabled: Boolean) {
        (application as MyApplication).preferences.edit()
            .putBoolean(GetListingTypeUseCase.KEY_GRID_ENABLED, isGridEnabled).apply()
        analyticsManager.setCurrentListingType(isGridEnabled)
        if (isGridEnabled) analyticsManager.clickedListingGrid() else analyticsManager.clickedListingList()
        EventsHelper.sendEvent(application, EventsHelper.LIST_PRESENTATION_TYPE_CHANGED)
    }
}
