@file:JvmName("WorldPlayablesCategoriesAdapterKt")

package com.tordato.countryradios.screens.world

import android.content.Context
import com.tordato.countryradios.R

fun WorldPlayablesTopCategory.getResString(context: Context): String {
    return when (this) {
        WorldPlayablesTopCategory.TOP_BY_GENRE -> {
            context.getString(R.string.TRANS_MENU_ROW_STATIONS_GENRE)
        }
        WorldPlayablesTopCategory.TOP_BY_COUNTRY -> {
            context.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY)
        }
        // UNDEFINED is the state of a holder that has not been bound yet, so it gets an empty
        // title.
        WorldPlayablesTopCategory.UNDEFINED -> ""
    }
}
