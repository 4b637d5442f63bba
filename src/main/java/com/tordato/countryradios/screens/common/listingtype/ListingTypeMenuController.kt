package com.tordato.countryradios.screens.common.listingtype

import android.view.MenuItem

/**
 * Shows the menu item that switches to the other listing type; tapping it switches, updates the
 * items and tells the listener.
 */
class ListingTypeMenuController(
    private val listTypeMenuItem: MenuItem,
    private val gridTypeMenuItem: MenuItem,
) {
    private var changedListener: ((Boolean) -> Unit)? = null

    init {
        listTypeMenuItem.setOnMenuItemClickListener { select(false) }
        gridTypeMenuItem.setOnMenuItemClickListener { select(true) }
    }

    fun setChangedListener(listener: (gridEnabled: Boolean) -> Unit) {
        changedListener = listener
    }

    fun updateState(isGridEnabled: Boolean) {
        listTypeMenuItem.isVisible = isGridEnabled
        gridTypeMenuItem.isVisible = !isGridEnabled
    }

    private fun select(gridEnabled: Boolean): Boolean {
        updateState(gridEnabled)
        changedListener?.invoke(gridEnabled)
        return true
    }
}
