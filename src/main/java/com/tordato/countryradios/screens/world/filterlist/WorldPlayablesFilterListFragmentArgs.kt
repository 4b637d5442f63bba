package com.tordato.countryradios.screens.world.filterlist

import android.os.Bundle
import androidx.core.os.bundleOf

/** The filter list's navigation arguments: ids as strings (null: no filter) and the title. */
data class WorldPlayablesFilterListFragmentArgs(
    val argGenreId: String?,
    val argCountryId: String?,
    val argName: String?,
) {
    fun toBundle(): Bundle = bundleOf("argGenreId" to argGenreId, "argCountryId" to argCountryId, "argName" to argName)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = WorldPlayablesFilterListFragmentArgs(
            bundle.getString("argGenreId"), bundle.getString("argCountryId"), bundle.getString("argName"))
    }
}
