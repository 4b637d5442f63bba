/*
 * Each change to the query text runs a synchronous lookup of one local station, and the adapter
 * gets a list of zero or one radio. Tapping a row plays its media id through a media browser
 * connection that is open only between onStart and onStop. Tapping its heart toggles the favourite
 * synchronously and then redraws every row.
 */
package com.tordato.countryradios.screens.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.garlano.android.fragment.viewBinding
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentSearchBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter

/** A query field and its result: the best matching station of the user's country, if any. */
class SearchFragment : Fragment() {

    /**
     * Assigned in onCreateView, which runs before onViewCreated reads it.
     */
    private var binding: CrFragmentSearchBinding by viewBinding()
    private val repository = CountryContentRepository(GetLastLocationAny)
    /**
     * Built on the first heart tap, so MyApplication.instance only has to exist by then.
     */
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(UserContentRepository(), PodcastsRepository, MyApplication.instance.analyticsManager)
    }
    /**
     * Lazy because requireContext throws before the fragment is attached; the connection receives
     * the application context, not the activity.
     */
    private val mediaConnection by lazy {
        MyMediaBrowserConnection(requireContext().applicationContext, MediaService2::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CrFragmentSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = PlayableAdapters.bindSearchAdapter(view.context, binding.rvResults)
        adapter.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener {
            override fun onFavoriteClicked(radio: Radio) {
                // The toggle finishes before the redraw, so every heart shows the new state.
                favoritesUseCase.toggleFavoriteSync(radio)
                adapter.updateAllViews()
            }

            override fun onItemClicked(radio: Radio) = onUiAction(SearchUiActions.SelectedListItem(radio))

            override fun onItemLongClicked() {}
        })
        binding.etQuery.doAfterTextChanged { text ->
            val query = text.toString()
            // A blank query, such as "" or "  ", clears the list without a lookup. A query with no
            // match gives listOfNotNull(null), which is also an empty list. The lookup runs on the
            // main thread after every keystroke.
            adapter.setItems(view.context, listOfNotNull(if (query.isBlank()) null else repository.searchLocalStation(query)))
        }
    }

    override fun onStart() {
        super.onStart()
        mediaConnection.connect()
    }

    override fun onStop() {
        super.onStop()
        mediaConnection.disconnect()
    }

    private fun onUiAction(action: SearchUiActions) {
        if (action is SearchUiActions.SelectedListItem) {
            // Before the connection completes, or after onStop, there is no controller and the tap
            // does nothing.
            mediaConnection.mediaController?.run {
                // The selected item is read as a Playable for its media id; ClickedPlayUseCase is
                // constructed only when a controller exists.
                transportControls.playFromMediaId((action.item as Playable).mediaID, null)
                ClickedPlayUseCase(true)
            }
        }
    }
}
