/*
 * The World screen's categories row opens WorldCategoryListFragment with the enum name of the
 * tapped category. The station list redraws from the view model's AppAsyncRequest LiveData. Heart
 * taps go to the view model, and item taps play through the media connection. onStart connects,
 * registers the event receiver and applies the stored listing type; onStop unregisters and
 * disconnects. The adapter is also kept in a field, so that showListingType, called from both
 * onStart and the receiver, can reach it until the view is destroyed.
 */
package com.tordato.countryradios.screens.world

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.R
import com.tordato.countryradios.base.customviews.ListingTypeView
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentWorldPlayablesBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

/**
 * The World screen: the two categories (by genre, by country) above the stations outside the
 * user's country, shown as a list or a grid.
 */
class WorldPlayablesFragment : Fragment() {

    /**
     * Assigned in onCreateView before onViewCreated uses it.
     */
    private var binding: CrFragmentWorldPlayablesBinding by viewBinding()
    /**
     * Shared by the view model's favourites use case and the listing type change.
     */
    private val analyticsManager by lazy { MyApplication.instance.analyticsManager }
    /**
     * The factory runs only when the view model is first created, so the repository and use case
     * are built once per view model, not once per view.
     */
    private val viewModel by viewModels<WorldPlayablesViewModel> {
        WorldPlayablesViewModel.Factory(
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, analyticsManager),
        )
    }
    /**
     * Lazy because requireContext throws before the fragment is attached; the connection receives
     * the application context.
     */
    private val mediaConnection by lazy {
        MyMediaBrowserConnection(requireContext().applicationContext, MediaService2::class.java)
    }
    /**
     * Non-null only from onViewCreated until the view is destroyed; showListingType uses it
     * null-safely.
     */
    private var adapter: HomeTabItemAdapter? = null

    /** A changed favourite or listing type (made here or in another list) redraws the stations. */
    private val eventsReceiver = object : BroadcastReceiver() {
        // The intent is ignored: every event re-reads the stored type and applies it to both the
        // toggle and the adapter.
        override fun onReceive(context: Context, intent: Intent?) = showListingType()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentWorldPlayablesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The enum name is what WorldCategoryListFragment parses back with valueOf.
        binding.rvCategories.adapter = WorldPlayablesCategoriesAdapter { category ->
            Navigation.findNavController(view).navigate(
                R.id.worldCategoryListFragment, bundleOf(WorldCategoryListFragment.ARG_CATEGORY to category.name))
        }
        // The listeners use this local copy; the field is the copy seen by showListingType.
        val adapter = PlayableAdapters.bindHomeTabItemAdapter(view.context, binding.rvStations)
        this.adapter = adapter
        // When the view is destroyed, the adapter is released and the field cleared, so a later
        // event cannot reach it.
        observeOnDestroyView {
            adapter.onDestroy()
            this.adapter = null
        }
        adapter.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener {
            // Unlike the search screen, the toggle goes through the view model.
            override fun onFavoriteClicked(radio: Radio) = viewModel.toggleFavorite(radio)

            override fun onItemClicked(radio: Radio) {
                // With no connected controller, the tap does nothing.
                mediaConnection.mediaController?.run {
                    transportControls.playFromMediaId(radio.mediaID, null)
                    ClickedPlayUseCase(true)
                }
            }

            override fun onItemLongClicked() {}
        })
        // The listener only saves the choice; nothing here touches the adapter.
        binding.listingTypeView.setOnListTypeSelected(object : ListingTypeView.OnListTypeSelected {
            override fun onTypeSelected(useGrid: Boolean) =
                ChangeListingTypeUseCase(requireActivity().application, analyticsManager).invoke(useGrid)
        })

        // Bound to the view's lifecycle, so no update reaches a destroyed binding.
        viewModel.items.observe(viewLifecycleOwner) { request ->
            @Suppress("UNCHECKED_CAST")
            val radios = (request as? AppAsyncRequest.Success)?.data as List<Radio>? ?: emptyList()
            binding.pbLoading.isVisible = request == AppAsyncRequest.Loading
            // Failed, or loaded with no station outside the user's country.
            binding.tvEmptyMessage.isVisible = request != AppAsyncRequest.Loading && radios.isEmpty()
            // Called for every state, so Loading also clears the rows until Success arrives.
            adapter.setItems(view.context, radios)
        }
    }

    override fun onStart() {
        super.onStart()
        mediaConnection.connect()
        // Registered in onStart and unregistered in onStop, so each start has exactly one
        // registration.
        EventsHelper.registerReceiver(requireContext(), eventsReceiver,
            EventsHelper.USER_SELECTED_UPDATE, EventsHelper.LIST_PRESENTATION_TYPE_CHANGED)
        // Also picks up a change made while this screen was stopped.
        showListingType()
    }

    override fun onStop() {
        super.onStop()
        // Unregistered before disconnecting, the reverse of the order in onStart.
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        mediaConnection.disconnect()
    }

    private fun showListingType() {
        // Any stored type other than GRID means list mode.
        val useGrid = GetListingTypeUseCase(requireActivity().application) == ListingType.GRID
        binding.listingTypeView.setListType(useGrid, false)
        // The adapter can be null here when no view exists.
        adapter?.setGridModeEnabled(useGrid)
    }
}
