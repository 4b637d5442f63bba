/*
 * Looks up the world screen's views once, when the binding is built, and keeps them as fixed
 * properties. inflate builds the binding from a fresh, unattached layout.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R
import com.tordato.countryradios.base.customviews.ListingTypeView

class CrFragmentWorldPlayablesBinding private constructor(private val rootView: View) : ViewBinding {
    val rvCategories: RecyclerView = rootView.findViewById(R.id.rv_categories)
    /**
     * internal keeps this view out of reach of code outside the module.
     */
    internal val listingTypeView: ListingTypeView = rootView.findViewById(R.id.listing_type_view)
    val rvStations: RecyclerView = rootView.findViewById(R.id.rv_stations)
    val tvEmptyMessage: TextView = rootView.findViewById(R.id.tv_empty_message)
    val pbLoading: ProgressBar = rootView.findViewById(R.id.pb_loading)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrFragmentWorldPlayablesBinding {
            val root = inflater.inflate(R.layout.cr_fragment_world_playables, parent, false)
            // Nothing is added when parent is null, even with attachToParent true.
            if (attachToParent) parent?.addView(root)
            return CrFragmentWorldPlayablesBinding(root)
        }
    }
}
