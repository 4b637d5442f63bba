/*
 * Shows a pair of image buttons for picking a list or grid layout, with only the button for the
 * current mode visible and selected. Tapping the visible list button switches to grid and tapping
 * the grid button switches back to list, and each tap calls the registered OnListTypeSelected.
 * setListType sets the mode from code and lets the caller choose whether the listener is told.
 */
package com.tordato.countryradios.base.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.garlano.android.getInflater
import com.tordato.countryradios.databinding.CrIncludeListFormatBinding

internal class ListingTypeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    interface OnListTypeSelected {
        fun onTypeSelected(useGrid: Boolean)
    }

    private val binding = CrIncludeListFormatBinding.inflate(context.getInflater(), this)
    private var selectedListener: OnListTypeSelected? = null
    private var useGrid = false

    init {
        // Starts in list mode without notifying, since no listener can have been set yet during
        // construction.
        changeState(useGrid, false)
        initButtonListeners()
    }

    fun setListType(useGrid: Boolean, notifyListener: Boolean) {
        changeState(useGrid, notifyListener)
    }

    fun setOnListTypeSelected(listener: OnListTypeSelected) {
        this.selectedListener = listener
    }

    private fun initButtonListeners() {
        binding.ibListingTypeList.setOnClickListener {
            changeState(true, true)
        }

        binding.ibListingTypeGrid.setOnClickListener {
            changeState(false, true)
        }
    }

    private fun changeState(useGrid: Boolean, notify: Boolean) {
        this.useGrid = useGrid
        if (useGrid) {
            binding.ibListingTypeList.isSelected = false
            binding.ibListingTypeList.visibility = View.INVISIBLE

            binding.ibListingTypeGrid.isSelected = true
            binding.ibListingTypeGrid.visibility = View.VISIBLE
        } else {
            binding.ibListingTypeList.isSelected = true
            binding.ibListingTypeList.visibility = View.VISIBLE

            binding.ibListingTypeGrid.isSelected = false
            binding.ibListingTypeGrid.visibility = View.INVISIBLE
        }
        if (notify)
            selectedListener?.onTypeSelected(useGrid)
    }

    /**
     * Passes the enabled state down to both buttons, because disabling the enclosing FrameLayout
     * alone does not stop its children from taking clicks.
     */
    override fun setEnabled(state: Boolean) {
        binding.ibListingTypeList.isEnabled = state
        binding.ibListingTypeGrid.isEnabled = state
        super.setEnabled(state)
    }
}
