/*
 * Binds the two listing-type buttons that cr_include_list_format adds to a given parent.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

/** A merge layout: its buttons are added to the parent, which is the root. */
class CrIncludeListFormatBinding private constructor(private val rootView: ViewGroup) : ViewBinding {
    /**
     * The lookup searches all of parent's views, so an earlier view with the same id would be
     * returned instead.
     */
    val ibListingTypeList: ImageButton = rootView.findViewById(R.id.ib_listing_type_list)
    val ibListingTypeGrid: ImageButton = rootView.findViewById(R.id.ib_listing_type_grid)

    override fun getRoot(): ViewGroup = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup): CrIncludeListFormatBinding {
            // The two-argument inflate attaches to parent, which merge layouts require.
            inflater.inflate(R.layout.cr_include_list_format, parent)
            return CrIncludeListFormatBinding(parent)
        }
    }
}
