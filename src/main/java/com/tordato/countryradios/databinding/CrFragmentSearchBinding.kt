/*
 * Binds the search screen's query field and results list, each looked up once when the binding is
 * built.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

class CrFragmentSearchBinding private constructor(private val rootView: View) : ViewBinding {
    val etQuery: EditText = rootView.findViewById(R.id.et_query)
    val rvResults: RecyclerView = rootView.findViewById(R.id.rv_results)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrFragmentSearchBinding {
            // Inflated unattached. It is added to parent only when attachToParent is true and
            // parent exists; otherwise the caller adds it.
            val root = inflater.inflate(R.layout.cr_fragment_search, parent, false)
            if (attachToParent) parent?.addView(root)
            return CrFragmentSearchBinding(root)
        }
    }
}
