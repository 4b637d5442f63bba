/*
 * Binds an item's title and station count text views, each looked up once when the binding is
 * built.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

class CrItemWithStationCountBinding private constructor(private val rootView: View) : ViewBinding {
    val itemTitle: TextView = rootView.findViewById(R.id.item_title)
    val itemStationsCount: TextView = rootView.findViewById(R.id.item_stations_count)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrItemWithStationCountBinding {
            // Inflated unattached. It is added to parent only when attachToParent is true and
            // parent is not null.
            val root = inflater.inflate(R.layout.cr_item_with_station_count, parent, false)
            if (attachToParent) parent?.addView(root)
            return CrItemWithStationCountBinding(root)
        }
    }
}
