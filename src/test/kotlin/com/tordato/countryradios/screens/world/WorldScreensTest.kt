/*
 * Covers the World tab that MainActivity opens first: its two categories, the stations of
 * countries other than the user's, and the empty state. It also covers the genre and country lists
 * with their filtered station lists, and the grid or list setting. Tests that need stations seed
 * them with insertStations() and wait with waitUntil() for lists filled off the main thread. The
 * listing type is one stored setting read by GetListingTypeUseCase, and the last test checks that
 * both the World screen and the filter list follow it.
 */
package com.tordato.countryradios.screens.world

import android.view.View
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.ScreensTestBase
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.world.filterlist.WorldPlayablesFilterListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorldScreensTest : ScreensTestBase() {

    @Test
    fun worldShowsCategoriesAndTheWorldStationsAndPlaysOne() {
        insertStations()
        launch()
        assertTrue(screen is WorldPlayablesFragment)
        assertEquals(listOf("Top by genre", "Top by country"), view<RecyclerView>(R.id.rv_categories).texts(R.id.region_title))
        val stations = view<RecyclerView>(R.id.rv_stations)
        waitUntil { stations.childCount == 2 }
        // Radio Lisboa is in PT, the user's country, so only the Spanish and French stations are
        // listed.
        assertEquals(listOf("Radio Madrid", "Radio Paris"), stations.texts(R.id.tv_name))
        assertFalse(view<View>(R.id.tv_empty_message).isVisible || view<View>(R.id.pb_loading).isVisible)

        stations.click(1)
        // Position 1 is Radio Paris, whose media id is Radio:30.
        assertEquals(listOf("Radio:30"), played)
    }

    @Test
    fun worldWithoutStationsShowsTheEmptyMessage() {
        launch()
        waitUntil { view<View>(R.id.tv_empty_message).isVisible }
        assertFalse(view<View>(R.id.pb_loading).isVisible)
    }

    @Test
    fun categoriesListGenresAndCountriesThatOpenTheirStations() {
        insertStations()
        launch()
        view<RecyclerView>(R.id.rv_categories).click(0)
        assertTrue(screen is WorldCategoryListFragment)
        val genres = view<RecyclerView>(R.id.rv_radios_list)
        assertEquals(listOf("Pop", "Rock"), genres.texts(R.id.item_title))
        // Each genre has one linked station; the label keeps the plural form for a count of one.
        assertEquals(listOf("1 stations", "1 stations"), genres.texts(R.id.item_stations_count))
        toolbarBack()

        // Category 1 is Top by country, and row 1 is Spain, because the list holds France and
        // Spain but not Portugal.
        openFilterList(category = 1, row = 1)
        val filterList = screen as WorldPlayablesFilterListFragment
        // The country id travels as a string argument, and no genre id is set when the list is
        // filtered by country.
        assertEquals("2", filterList.requireArguments().getString("argCountryId"))
        assertEquals(null, filterList.requireArguments().getString("argGenreId"))
        assertEquals("Spain", view<Toolbar>(R.id.toolbar).title)
        val stations = view<RecyclerView>(R.id.rv_radios_list)
        waitUntil { stations.childCount == 1 }
        assertEquals(listOf("Radio Madrid"), stations.texts(R.id.tv_name))

        toolbarBack()
        assertEquals(listOf("France", "Spain"), view<RecyclerView>(R.id.rv_radios_list).texts(R.id.item_title))
    }

    @Test
    fun theListingTypeIsOneSettingThatOpenListsFollow() {
        insertStations()
        launch()
        val stations = view<RecyclerView>(R.id.rv_stations)
        waitUntil { stations.childCount == 2 }
        // Clicking the view with id ib_listing_type_list stores GRID, after which
        // ib_listing_type_grid is the button shown.
        view<View>(R.id.ib_listing_type_list).performClick()
        idle()
        assertEquals(ListingType.GRID, GetListingTypeUseCase(app))
        assertTrue(view<View>(R.id.ib_listing_type_grid).isVisible)
        assertEquals(LinearLayout.VERTICAL, (stations.getChildAt(0) as LinearLayout).orientation)
        val layout = stations.layoutManager as GridLayoutManager
        // A span smaller than spanCount lets several stations share one row.
        assertTrue(layout.spanSizeLookup.getSpanSize(0) < layout.spanCount)
        assertEquals("GRID", FirebaseAnalytics.getInstance(app).userProperties["RADIOS_LISTING_TYPE"])
        assertTrue("V2_CLICKED_LISTING_GRID" in events)

        // The filter list opens in grid mode and follows a change made elsewhere.
        openFilterList()
        val menu = view<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.action_listing_type_list).isVisible)
        assertFalse(menu.findItem(R.id.action_listing_type_grid).isVisible)
        // Changed through the use case rather than the screen, so the open filter list must pick
        // it up from the stored setting.
        ChangeListingTypeUseCase(app, app.analyticsManager)(isGridEnabled = false)
        idle()
        assertFalse(menu.findItem(R.id.action_listing_type_list).isVisible)
        assertTrue(menu.findItem(R.id.action_listing_type_grid).isVisible)
        val filterLayout = view<RecyclerView>(R.id.rv_radios_list).layoutManager as GridLayoutManager
        // In list mode each row takes the full spanCount.
        assertEquals(filterLayout.spanCount, filterLayout.spanSizeLookup.getSpanSize(0))

        menu.performIdentifierAction(R.id.action_listing_type_grid, 0)
        idle()
        assertEquals(ListingType.GRID, GetListingTypeUseCase(app))
        assertTrue("V2_CLICKED_LISTING_LIST" in events)
    }
}
