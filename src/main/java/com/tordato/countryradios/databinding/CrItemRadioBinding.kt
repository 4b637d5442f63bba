/*
 * Binds one radio item's views under a LinearLayout root. HomeTabItemAdapter switches that root's
 * orientation between list and grid modes.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

class CrItemRadioBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    val ivImage: ImageView = rootView.findViewById(R.id.iv_image)
    val tvName: TextView = rootView.findViewById(R.id.tv_name)
    val ibFavorite: ImageButton = rootView.findViewById(R.id.ib_favorite)

    override fun getRoot(): LinearLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrItemRadioBinding {
            // Inflated unattached so that RecyclerView can add it. With attachToParent true and a
            // null parent, nothing is added.
            val root = inflater.inflate(R.layout.cr_item_radio, parent, false)
            if (attachToParent) parent?.addView(root)
            // Throws ClassCastException if the layout root is not a LinearLayout.
            return CrItemRadioBinding(root as LinearLayout)
        }
    }
}
