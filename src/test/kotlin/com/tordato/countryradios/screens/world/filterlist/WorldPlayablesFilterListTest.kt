/*
 * Tests the station list opened from World, then Top by genre, then Pop, which holds only Radio
 * Madrid. It covers favouriting and playing that station, leaving through search and the toolbar,
 * and the report of the first station click. openPopStations() seeds the database, launches, and
 * waits for that single row.
 */
package com.tordato.countryradios.screens.world.filterlist

import android.view.View
import android.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.ScreensTestBase
import com.tordato.countryradios.screens.search.SearchFragment
import com.tordato.countryradios.screens.world.WorldCategoryListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorldPlayablesFilterListTest : ScreensTestBase() {

    private fun openPopStations(): RecyclerView {
        insertStations()
        launch()
        openFilterList()
        return view<RecyclerView>(R.id.rv_radios_list).also { list -> waitUntil { list.childCount == 1 } }
    }

    @Test
    fun filterListShowsItsStationsTogglesFavouritesPlaysAndNavigates() {
        val stations = openPopStations()
        assertEquals("Pop", view<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Radio Madrid"), stations.texts(R.id.tv_name))

        stations.getChildAt(0).findViewById<View>(R.id.ib_favorite).performClick()
        idle()
        // A fresh UserContentRepository reads the favourite back for radio 20, so the flag is
        // stored and not only shown on the button.
        assertTrue(UserContentRepository().isFavorite(Radio.get(app.daoSession, 20)))
        assertTrue(stations.getChildAt(0).findViewById<View>(R.id.ib_favorite).isSelected)

        stations.click(0)
        assertEquals(listOf("Radio:20"), played)

        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        idle()
        assertTrue(screen is SearchFragment)
        // System back leaves search for the filter list; the toolbar back after it lands on the
        // category list.
        screen.requireActivity().onBackPressed()
        idle()
        toolbarBack()
        assertTrue(screen is WorldCategoryListFragment)
    }

    @Test
    fun onlyTheFirstClickOfTheFirstSessionIsReported() {
        val stations = openPopStations()
        stations.click(0)
        stations.click(0)
        // The second click adds no event: only one first click is reported.
        assertEquals(1, events.count { it == "FIRST_CLICK_PLAY_ITEM_WORLD_RADIOS" })
        assertTrue(app.appUsageTrackerModule.hasExecutedFirstClick())
    }

    @Test
    fun clicksOfALaterSessionAreNotReported() {
        // Registering a session before launch makes this a later session, so the click neither
        // logs the event nor sets the flag.
        app.appUsageTrackerModule.registerSession()
        openPopStations().click(0)
        assertFalse("FIRST_CLICK_PLAY_ITEM_WORLD_RADIOS" in events)
        assertFalse(app.appUsageTrackerModule.hasExecutedFirstClick())
    }
}
