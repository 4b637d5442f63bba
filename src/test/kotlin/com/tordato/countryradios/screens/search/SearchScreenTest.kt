/*
 * Opens search from the Pop filter list and checks that it only finds stations of the user's
 * country, PT. Madrid gives no rows, the partial query lisb finds Radio Lisboa, and clicking that
 * row asks the service to play Radio:10.
 */
package com.tordato.countryradios.screens.search

import android.widget.EditText
import android.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.ScreensTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchScreenTest : ScreensTestBase() {

    @Test
    fun searchFindsAStationOfTheUsersCountryAndPlaysIt() {
        insertStations()
        launch()
        openFilterList()
        view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        idle()
        assertTrue(screen is SearchFragment)
        val query = view<EditText>(R.id.et_query)
        val results = view<RecyclerView>(R.id.rv_results)

        query.setText("Madrid")
        idle()
        assertEquals(0, results.childCount)
        query.setText("lisb")
        idle()
        assertEquals(listOf("Radio Lisboa"), results.texts(R.id.tv_name))

        results.click(0)
        assertEquals(listOf("Radio:10"), played)
    }
}
