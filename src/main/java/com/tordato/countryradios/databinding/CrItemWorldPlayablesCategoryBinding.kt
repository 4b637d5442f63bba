/*
 * Wraps the inflated category item without any lookups. The inflated root is both the binding's
 * root and its regionTitle.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

/** The layout is the title itself. */
class CrItemWorldPlayablesCategoryBinding private constructor(private val rootView: TextView) : ViewBinding {
    /**
     * Same object as root, so styling one styles the other.
     */
    val regionTitle: TextView = rootView

    override fun getRoot(): TextView = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrItemWorldPlayablesCategoryBinding {
            val root = inflater.inflate(R.layout.cr_item_world_playables_category, parent, false)
            if (attachToParent) parent?.addView(root)
            // Throws ClassCastException if the layout root is not a TextView.
            return CrItemWorldPlayablesCategoryBinding(root as TextView)
        }
    }
}
