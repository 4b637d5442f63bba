/*
 * Parses a WorldPlayablesTopCategory name from the arguments and lists either the active genres or
 * the other countries, each mapped to a SimpleItemWithCount. The list loads synchronously in
 * onViewCreated, and any failure becomes an empty list that shows the empty message. A tapped row
 * opens the filter list with its id in the genre slot or the country slot, the other slot null,
 * and its name as the title.
 */
package com.tordato.countryradios.screens.world

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.garlano.android.fragment.viewBinding
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrFragmentWorldPlayablesFilterListBinding
import com.tordato.countryradios.screens.common.adapters.simple.ListWithStationsCountAdapter
import com.tordato.countryradios.screens.common.adapters.simple.SimpleItemWithCount
import com.tordato.countryradios.screens.world.filterlist.WorldPlayablesFilterListFragmentArgs

/**
 * The genres (counted outside the user's country) or the other countries, each with its station
 * count; a row opens its stations in the filter list.
 */
class WorldCategoryListFragment : Fragment() {

    /**
     * Assigned in onCreateView before onViewCreated uses it.
     */
    private var binding: CrFragmentWorldPlayablesFilterListBinding by viewBinding()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentWorldPlayablesFilterListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing argument fails at !!, and a string that is not a constant name makes valueOf
        // throw. WorldPlayablesFragment passes category.name.
        val category = WorldPlayablesTopCategory.valueOf(requireArguments().getString(ARG_CATEGORY)!!)
        // Only TOP_BY_GENRE selects genres; TOP_BY_COUNTRY and UNDEFINED both list countries.
        val byGenre = category == WorldPlayablesTopCategory.TOP_BY_GENRE
        // A new repository is built for each view creation; the list is loaded once and never
        // refreshed.
        val repository = CountryContentRepository(GetLastLocationAny)
        // Both lists fail when the user's country is not in the database: shown as empty.
        val items = runCatching {
            // Both branches copy id, name and count into the same row type, so one adapter serves
            // both lists.
            if (byGenre) repository.getActiveGenres().map { SimpleItemWithCount(it.id, it.name, it.count) }
            else repository.getWorldCountriesWithStations().map { SimpleItemWithCount(it.id, it.name, it.count) }
        }.getOrDefault(emptyList())

        with(binding) {
            toolbar.title = category.getResString(view.context)
            toolbar.setNavigationIcon(R.drawable.cr_grid_action_back)
            toolbar.setNavigationOnClickListener { Navigation.findNavController(view).navigateUp() }
            // Set once, because the items never change for this view.
            tvEmptyMessage.isVisible = items.isEmpty()
            rvRadiosList.adapter = ListWithStationsCountAdapter(object : ListWithStationsCountAdapter.ItemClickedListener {
                override fun onItemClicked(item: SimpleItemWithCount, position: Int) {
                    // The filter list takes ids as strings, so genre id 12 becomes argGenreId "12"
                    // with argCountryId null.
                    val id = item.id.toString()
                    // byGenre is captured when the view is created, so every tap uses the same
                    // slot.
                    val args = if (byGenre) WorldPlayablesFilterListFragmentArgs(id, null, item.name)
                        else WorldPlayablesFilterListFragmentArgs(null, id, item.name)
                    Navigation.findNavController(view).navigate(R.id.worldPlayablesFilterListFragment, args.toBundle())
                }
            }).also { it.items = items }
        }
    }

    /**
     * The key under which WorldPlayablesFragment stores the category's enum name.
     */
    companion object {
        /** A [WorldPlayablesTopCategory] name. */
        const val ARG_CATEGORY = "category"
    }
}
