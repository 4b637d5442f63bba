package com.tordato.countryradios.screens.common.adapters

import android.content.Context
import com.tordato.countryradios.R

/** The span of a grid position; isList = a playable item laid out as a grid cell. */
fun interface GetContentAdsSpanSize {
    fun getSpanSize(context: Context, isList: Boolean): Int

    companion object {
        /** Ads take the whole row. */
        val DefaultGetAdsSpan = GetContentAdsSpanSize { context, _ -> totalSpan(context) }

        /** Playable items take one cell, anything else the whole row. */
        val DefaultGetContentSpan = GetContentAdsSpanSize { context, isList -> if (isList) 1 else totalSpan(context) }

        private fun totalSpan(context: Context) = context.resources.getInteger(R.integer.v_best_span_total)
    }
}

/** How many items come between two ads. */
fun interface GetAdapterAdInterval {
    fun getInterval(): Int

    companion object {
        val Default = GetAdapterAdInterval { 12 }
    }
}
