/*
 * Looks up the filtered radio list screen's views once, when the binding is built. inflate makes
 * the layout unattached and adds it to parent only on request.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

class CrFragmentWorldPlayablesFilterListBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Typed as the framework Toolbar, so the layout must use android.widget.Toolbar or a subclass
     * of it. An AppCompat Toolbar would fail the cast.
     */
    val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
    val rvRadiosList: RecyclerView = rootView.findViewById(R.id.rv_radios_list)
    val tvEmptyMessage: TextView = rootView.findViewById(R.id.tv_empty_message)
    val pbLoading: ProgressBar = rootView.findViewById(R.id.pb_loading)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrFragmentWorldPlayablesFilterListBinding {
            val root = inflater.inflate(R.layout.cr_fragment_world_playables_filter_list, parent, false)
            if (attachToParent) parent?.addView(root)
            return CrFragmentWorldPlayablesFilterListBinding(root)
        }
    }
}
