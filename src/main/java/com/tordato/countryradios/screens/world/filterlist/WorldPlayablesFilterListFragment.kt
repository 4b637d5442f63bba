/*
 * Shows a list of radios filtered by a genre id and a country id taken from the navigation
 * arguments, and lets the user play them, mark favorites and switch between list and grid layout.
 * onViewCreated reads the arguments, builds the media browser connection, sets up the toolbar and
 * the adapter, starts observing the ViewModel's radios request and then asks it to load. Playback
 * changes reach the adapter through two weakly referenced listener classes that share the
 * isPlaying and currentPlayable fields. Between onStart and onStop the fragment is connected to
 * the media service, receives two broadcast actions and listens for purchases, and each of these
 * can refresh, relayout or reload the list.
 */
package com.tordato.countryradios.screens.world.filterlist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation
import com.garlano.android.fragment.observeOnDestroyView
import com.garlano.android.fragment.viewBinding
import com.garlano.android.weak
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.fullstory.FSWrapper
import com.garlano.fullstory.page.FSWrapperPage
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.databinding.CrFragmentWorldPlayablesFilterListBinding
import com.tordato.countryradios.screens.common.adapters.PlayableAdapters
import com.tordato.countryradios.screens.common.listingtype.ListingTypeMenuController
import com.tordato.countryradios.screens.common.usecases.listingtype.ChangeListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.GetListingTypeUseCase
import com.tordato.countryradios.screens.common.usecases.listingtype.ListingType
import com.tordato.countryradios.screens.home.tabitem.HomeTabItemAdapter
import java.lang.ref.WeakReference

class WorldPlayablesFilterListFragment : Fragment() {

    /**
     * Lazy, so the application singleton is read on first use, not when the fragment is
     * constructed.
     */
    private val analyticsManager: AnalyticsManager2 by lazy {
        MyApplication.instance.analyticsManager
    }

    /**
     * Used only for the favorite toggle on item rows; it is a separate instance from the one the
     * ViewModel factory builds.
     */
    private val favoritesUseCase by lazy {
        RecentFavoritesUseCase(
            UserContentRepository(),
            PodcastsRepository,
            analyticsManager,
        )
    }

    /**
     * Sends the first-session first-click event at most once: only while the session count is 1 or
     * less and no first click is recorded. disableFirstClick runs before the event so later clicks
     * fail the check. The userSelectable argument is not read.
     */
    private fun sendAnalyticsFirstSessionClick(userSelectable: UserSelectable) {
        if (MyApplication.instance.appUsageTrackerModule.run {
                sessionsCount <= 1 && !hasExecutedFirstClick()
            }) {
            MyApplication.instance.appUsageTrackerModule.disableFirstClick()
            analyticsManager.firstSessionFirstClickInWorldRadios()
        }
    }

    /**
     * Assigned in onCreateView and read only while the view exists.
     */
    private var binding: CrFragmentWorldPlayablesFilterListBinding by viewBinding()

    /**
     * viewModels scopes the ViewModel to this fragment, so the factory runs once and the loaded
     * request survives configuration changes.
     */
    private val viewModel by viewModels<WorldPlayablesFilterListViewModel> {
        WorldPlayablesFilterListViewModel.Factory(
            CountryContentRepository(GetLastLocationAny),
            RecentFavoritesUseCase(
                UserContentRepository(),
                PodcastsRepository,
                analyticsManager,
            ),
        )
    }

    /**
     * Created in onViewCreated, so the lifecycle calls on it are null-guarded.
     */
    private var fsPage: FSWrapperPage? = null

    private val billingModule: BillingModule by lazy {
        MyApplication.instance.billingModule
    }

    private val purchaseListener = object : BillingModule.PurchaseListener {
        override fun onAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) {
            // The billing callback's thread is not fixed here, so the reload is posted to the main
            // looper. The list reloads whether the app was just bought or already owned.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                reloadListItems()
            }
        }
    }

    /**
     * Nullable because it is released and nulled when the view is destroyed; every use goes
     * through ?. so late callbacks, broadcasts or purchases do nothing.
     */
    private var adapter: HomeTabItemAdapter? = null

    /**
     * Built in onViewCreated and used unguarded in onStart and onStop, which the fragment
     * lifecycle runs after it.
     */
    private lateinit var mediaBrowserConnection: MyMediaBrowserConnection
    /**
     * Both fields are kept together because every selection update passes the pair to the adapter;
     * each listener changes one or both and then pushes the pair.
     */
    private var isPlaying = false
    private var currentPlayable: MediaServiceMediaId? = null

    /**
     * Set in initToolbar, which must run before updateListUI and any presentation-type broadcast.
     */
    private lateinit var listingTypeMenuController: ListingTypeMenuController

    /** The "arguments" */
    private var genreId: Long? = null
    /**
     * Parsed with toLongOrNull, so a missing or non-numeric argument becomes null and is passed to
     * the ViewModel as null.
     */
    private var countryId: Long? = null
    private var screenTitle: String? = null

    // Events receiver
    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Handles only the two actions registered in onStart; any other action falls through.
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    // The selection refresh is applied only in list mode; in grid mode the
                    // broadcast is ignored.
                    if (!isGridModeEnabled()) {
                        adapter?.updateAllViews()
                    }
                }
                "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED" -> {
                    // The new mode is read back from the stored listing type rather than from the
                    // intent.
                    listPresentationTypeChanged(isGridModeEnabled())
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = CrFragmentWorldPlayablesFilterListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments bundle, genreId, countryId and screenTitle all stay null.
        getArguments()?.let { arguments ->

            // We use "WorldPlayablesFilterListFragmentArgs" to fetch the parameters
            val filterListArgs = WorldPlayablesFilterListFragmentArgs.fromBundle(arguments)
            this.genreId = filterListArgs.argGenreId?.toLongOrNull()
            this.countryId = filterListArgs.argCountryId?.toLongOrNull()
            this.screenTitle = filterListArgs.argName
        }

        // This component (page) is worth tracking on FullStory
        fsPage = FSWrapper.page("World (filtered radios)") {
            // Page properties are set only when both ids are present. For example, genreId 5 with
            // countryId null records nothing.
            genreId
                ?.also { genreId ->
                    countryId?.also { countryId ->
                        it["genreId"] = genreId
                        it["countryId"] = countryId
                    }
                }
        }

        // Init media browser connection
        mediaBrowserConnection = MyMediaBrowserConnection(view.context.applicationContext,
            MediaService2::class.java).apply {
            // The listeners hold the fragment weakly, so the connection does not keep it alive.
            // Once it is collected, their callbacks are skipped.
            setConnectionListener(ConnectionListener(this@WorldPlayablesFilterListFragment.weak))
            addMediaControllerListener(DataListener(this@WorldPlayablesFilterListFragment.weak))
        }

        // Init UI
        initToolbar(view)
        // The adapter must exist before updateListUI sets its grid mode, and initToolbar must have
        // created the menu controller.
        initRecyclerView()
        updateListUI(isGridModeEnabled = isGridModeEnabled())
        observeViewModel()

        // Load items
        reloadListItems()

        // Track
        analyticsManager.viewedWorldRadiosByAnyList()

        // FullStory
        maskFullStoryElements()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the disconnect in onStop, so the service connection lives only while the
        // fragment is started.
        mediaBrowserConnection.connect()
        EventsHelper.registerReceiver(
            requireContext(),
            eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")
        // Purchases are heard only while started. A reload is posted whether the app was just
        // bought or already owned.
        billingModule.addPurchaseListener(purchaseListener)
    }

    override fun onResume() {
        super.onResume()
        // FullStory page time spans resume to pause.
        fsPage?.started()
    }

    override fun onPause() {
        super.onPause()
        fsPage?.ended()
    }

    override fun onStop() {
        super.onStop()
        // Tears down in the reverse order of onStart.
        billingModule.removePurchaseListener(purchaseListener)
        EventsHelper.unregisterReceiver(requireContext(), eventsReceiver)
        mediaBrowserConnection.disconnect()
    }

    private fun isGridModeEnabled(): Boolean {
        // Reads the stored listing type on every call. The when covers both values, so there is no
        // default branch.
        return when (GetListingTypeUseCase.invoke(requireActivity().application)) {
            ListingType.LIST -> false
            ListingType.GRID -> true
        }
    }

    private fun initToolbar(v: View) {
        with(binding) {
            // Both the navigation icon and a tap on the toolbar body navigate up.
            val onBackBlock = { Navigation.findNavController(v).navigateUp() }
            toolbar.apply {
                setNavigationIcon(R.drawable.cr_grid_action_back)
                setNavigationOnClickListener {
                    onBackBlock()
                }
                setOnClickListener {
                    onBackBlock()
                }
                inflateMenu(R.menu.cr_menu_filter_radios)

                title = screenTitle

                // Search
                menu.findItem(R.id.action_search).apply {
                    setOnMenuItemClickListener {
                        // Search from this same fragment (from a magnifier)
                        Navigation.findNavController(v).navigate(R.id.action_to_searchFragment)

                        // Tell it we've handled the menu-item press
                        true
                    }
                }

                // Listing type menu
                listingTypeMenuController = ListingTypeMenuController(
                    listTypeMenuItem = menu.findItem(R.id.action_listing_type_list),
                    gridTypeMenuItem = menu.findItem(R.id.action_listing_type_grid),
                ).apply {
                    // A user choice updates the adapter at once and then persists the new mode.
                    setChangedListener { gridEnabled ->
                        adapter?.setGridModeEnabled(gridEnabled)
                        saveListingType(gridEnabled)
                    }
                }
            }.also { toolbar ->
                toolbar.visibility = View.VISIBLE
            }
        }
    }

    private fun initRecyclerView() {
        with(binding) {
            adapter = PlayableAdapters.bindHomeTabItemAdapter(requireContext(), rvRadiosList)
            // When the view is destroyed, the adapter is destroyed and dropped, so the fragment
            // does not hold a view-bound adapter.
            observeOnDestroyView {
                adapter?.onDestroy()
                adapter = null
            }

            // Item actions (like, click)
            adapter?.setOnItemActionListener(object : HomeTabItemAdapter.OnItemActionListener {
                override fun onFavoriteClicked(radio: Radio) {
                    // toggleFavoriteSync returns the new state. The goal event fires only when a
                    // radio becomes a favorite, not when it is removed.
                    val isFavorite = favoritesUseCase.toggleFavoriteSync(radio)
                    if (isFavorite) {
                        CountryRadiosApplication.instance.facebookGoalEvents.addedRadioToFavorites()
                    }
                }

                override fun onItemClicked(radio: Radio) {
                    sendAnalyticsFirstSessionClick(radio)
                    // When the controller is null, for example before the connection completes, a
                    // click only sends analytics. ClickedPlayUseCase runs only when a play was
                    // requested.
                    mediaBrowserConnection.mediaController?.apply {
                        transportControls?.playFromMediaId(radio.mediaID, Bundle(1).apply {
                            putString(
                                "tordato.STATISTICS",
                                String.format("WORLD:genre=%s|country=%s", genreId, countryId)
                            )
                        })
                        ClickedPlayUseCase.invoke(true)
                    }
                }

                override fun onItemLongClicked() {
                }

            })
            rvRadiosList.setHasFixedSize(false)
        }
    }

    private fun observeViewModel() {
        with(binding) {
            val context = requireContext()
            // Bound to viewLifecycleOwner, so updates stop with the view. Success shows the list,
            // Failed shows the empty message and Loading shows the progress bar.
            viewModel.radios.observe(viewLifecycleOwner) { request ->
                when (request) {
                    is AppAsyncRequest.Success -> {
                        tvEmptyMessage.visibility = View.INVISIBLE
                        pbLoading.visibility = View.INVISIBLE
                        rvRadiosList.visibility = View.VISIBLE
                        // The adapter may already be null if the view is gone, in which case the
                        // items are dropped.
                        adapter?.setItems(context, request.data as List<Radio>)
                    }
                    is AppAsyncRequest.Failed -> {
                        pbLoading.visibility = View.INVISIBLE
                        // On failure the list is GONE and the message is visible. Success instead
                        // makes the message INVISIBLE.
                        rvRadiosList.visibility = View.GONE
                        tvEmptyMessage.visibility = View.VISIBLE
                    }
                    is AppAsyncRequest.Loading -> {
                        pbLoading.visibility = View.VISIBLE
                        rvRadiosList.visibility = View.GONE
                        tvEmptyMessage.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Used once at setup. A presentation-type broadcast also refreshes the native ad layout.
     */
    private fun updateListUI(isGridModeEnabled: Boolean) {
        listingTypeMenuController.updateState(isGridModeEnabled)
        adapter?.setGridModeEnabled(isGridModeEnabled)
    }

    private fun saveListingType(isGridModeEnabled: Boolean) {
        // A new use case is built for each change, using the application and the shared analytics
        // manager.
        ChangeListingTypeUseCase(requireActivity().application, analyticsManager).invoke(
            isGridEnabled = isGridModeEnabled
        )
    }

    private fun listPresentationTypeChanged(isGridModeEnabled: Boolean) {
        listingTypeMenuController.updateState(isGridModeEnabled)
        adapter?.setGridModeEnabled(isGridModeEnabled)
        // After the mode switch, the ad layout is refreshed to match the new column arrangement.
        adapter?.refreshLayoutForNativeAds(requireContext())
    }

    private fun reloadListItems() {
        // Null ids are passed through unchanged. Results arrive through the observer set in
        // observeViewModel.
        viewModel.loadItems(genreId, countryId)
    }

    private fun maskFullStoryElements() {
        with(binding) {
            // Only the toolbar is unmasked. The rest of the page keeps FullStory's default
            // masking.
            FSWrapper.unmask(toolbar) // The top-bar should not be masked!
        }
    }

    class DataListener(private val fragmentWeakRef: WeakReference<WorldPlayablesFilterListFragment>) :
        MyMediaBrowserConnection.DataListener {
        /**
         * Updates only the playing flag and reuses the last known media id for the highlight.
         */
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            fragmentWeakRef.get()?.apply {
                // Loading counts as playing, so an item stays highlighted while it buffers.
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(state)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            fragmentWeakRef.get()?.apply {
                // Updates only the current id and reuses the last playing flag.
                currentPlayable = MediaMetadataUtils.fromMetadataToId(metadata)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }

    class ConnectionListener(private val fragmentWeakRef: WeakReference<WorldPlayablesFilterListFragment>) :
        MyMediaBrowserConnection.ConnectionListener {
        /**
         * Seeds both fields from the controller's current state at connection time, so the
         * highlight is correct before any change callback arrives.
         */
        override fun onConnected(mediaController: MediaControllerCompat) {
            fragmentWeakRef.get()?.apply {
                // Get all behaviour from the very metadata and playback state
                isPlaying = PlaybackStateUtils.isLoadingOrPlaying(mediaController.playbackState)
                currentPlayable =
                    MediaMetadataUtils.fromMetadataToId(mediaController.metadata)
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }

        override fun onDisconnected() {
            fragmentWeakRef.get()?.apply {
                // After disconnecting, both fields are cleared, so no row is shown as selected.
                isPlaying = false
                currentPlayable = null
                adapter?.updateSelected(isPlaying, currentPlayable)
            }
        }
    }
}
