package com.tordato.countryradios.screens.search

import android.graphics.drawable.Drawable
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

/** The search results: radio rows, always in list mode. */
class SearchAdapter(
    placeholder: Drawable?,
    totalSpan: Int,
    adsSpanLookup: GetContentAdsSpanSize,
    contentSpanLookup: GetContentAdsSpanSize,
    adapterAdInterval: GetAdapterAdInterval,
) : HomeTabItemAdapter(placeholder, totalSpan, adsSpanLookup, contentSpanLookup, adapterAdInterval)
