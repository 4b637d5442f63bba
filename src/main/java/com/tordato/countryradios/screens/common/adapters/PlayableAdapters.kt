/*
 * Builds the grid-based adapters for search results and home tab items and attaches them to a
 * RecyclerView. Both functions follow the same steps. They read the UI remote config from the
 * application instance, build the adapter with a station placeholder drawable and the config's
 * span and ad settings, create a grid layout manager with the same total span count, and let the
 * adapter decide how many columns each item spans. The adapter is returned so the caller can give
 * it data.
 */
package com.tordato.countryradios.screens.common.adapters

import android.content.Context
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.ui.WrapContentGridLayoutManager
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import com.tordato.countryradios.screens.search.SearchAdapter

object PlayableAdapters {

    fun bindSearchAdapter(context: Context, recyclerView: RecyclerView): SearchAdapter {
        val uiRemoteConfig: CountryRadiosUIRemoteConfig =  CountryRadiosApplication.getInstance().uiRemoteConfig

        val adapter = SearchAdapter(
            AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations),
            uiRemoteConfig.totalSpan,
            uiRemoteConfig.adsSpanLookup,
            uiRemoteConfig.contentSpanLookup,
            uiRemoteConfig.adapterAdInterval
        )
        val layoutManager: GridLayoutManager = WrapContentGridLayoutManager(context, uiRemoteConfig.totalSpan)
        // Each position's span comes from the adapter. With totalSpan 3, a returned 3 fills a
        // whole row while 1 takes a third, so the same totalSpan must reach both the adapter and
        // the layout manager.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter.getSpanSize(context, position)
            }
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        return adapter
    }

    fun bindHomeTabItemAdapter(
        context: Context,
        recyclerView: RecyclerView): HomeTabItemAdapter {
        val uiRemoteConfig: CountryRadiosUIRemoteConfig =  CountryRadiosApplication.getInstance().uiRemoteConfig

        val adapter = HomeTabItemAdapter(
            AppCompatResources.getDrawable(context, R.drawable.mytuner_vec_placeholder_stations),
            uiRemoteConfig.totalSpan,
            uiRemoteConfig.adsSpanLookup,
            uiRemoteConfig.contentSpanLookup,
            uiRemoteConfig.adapterAdInterval
        )
        val layoutManager: GridLayoutManager = WrapContentGridLayoutManager(context, uiRemoteConfig.totalSpan)
        // Same delegation as in bindSearchAdapter.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter.getSpanSize(context, position)
            }
        }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager

        return adapter
    }
}
