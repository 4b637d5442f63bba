/*
 * Shows a compact player bar that mirrors the media service's session and lets the user play or
 * pause, favourite the station, open the full player, or reach the equalizer or premium screen.
 * onViewCreated builds a MyMediaBrowserConnection whose MediaSessionListener, holding the fragment
 * only weakly, calls refreshUI on connect and on metadata and playback-state changes. onStart
 * connects it and registers a broadcast receiver, and onStop undoes both. refreshUI reads the
 * controller's metadata, falling back to the autoplay station, and redraws animations, icon, texts
 * and favourite state read from the shared playable content repository.
 */
package com.tordato.countryradios.common.miniplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garlano.android.weak
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.garlano.ituner.utils.Utils
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.billing.BillingUseCase
import com.tordato.countryradios.common.usecases.ClickedPlayUseCase
import com.tordato.countryradios.screens.player.SlidingPlayerActivity
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

internal class MiniPlayerFragment : Fragment() {

    /**
     * Created in onCreateView; code that can run earlier or from callbacks checks isInitialized
     * before touching it.
     */
    lateinit var binding: MiniPlayerABtestView

    /**
     * Built in onViewCreated and connected or disconnected in onStart and onStop; it is null
     * before the view exists, so calls on it are null-safe.
     */
    var mediaBrowserConnection: MyMediaBrowserConnection? = null
    private val playableContentRepository by lazy {
        CountryRadiosApplication.instance.playableContentRepository
    }

    /**
     * Null until the browser connection has a controller, so each use here is null-safe and does
     * nothing without one.
     */
    private val mediaController: MediaControllerCompat?
        get() = mediaBrowserConnection?.mediaController

    /**
     * Registered only between onStart and onStop; a user-selection update re-reads favourite
     * status for the station in the current metadata, and a location update redraws the whole bar.
     */
    private val eventsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE" -> {
                    MediaMetadataUtils.fromMetadataToId(mediaController?.metadata)?.run m@{
                        // Because run is inline, this return leaves onReceive entirely when the
                        // view has not been created yet.
                        if (!this@MiniPlayerFragment::binding.isInitialized) return
                        updateFavoriteButton(binding, playableContentRepository.isFavorite(this@m))
                    }
                }

                "com.garlano.mytuner.location.LOCATION_UPDATED" -> {
                    refreshUI()
                }
            }
        }
    }

    /**
     * Holds the station offered when the session has no metadata; read through value and observed
     * once connected.
     */
    private val autoPlayRadio = CountryRadiosApplication.instance.autoPlayRadio

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = MiniPlayerABtestView(inflater.context)
        return binding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.run {
            // Kept hidden until refreshUI finds a playable to show.
            hasPlayableGroup.visibility = View.INVISIBLE
            startScrollingMetadata(this)
            initializeMediaBrowser()

            root.setOnClickListener { showPlayerScreen() }
            ibIconMore.setOnClickListener { showPlayerScreen() }
            ibIconPlay.setOnClickListener { togglePlay() }
            ibIconFav.setOnClickListener { toggleFavorite(this) }
            ibIconPro.setOnClickListener { purchaseAppOrShowEqualizer() }
        }
    }

    override fun onStart() {
        super.onStart()
        // The connection was created in onViewCreated, which runs before onStart, so connect
        // normally reaches a real object here.
        mediaBrowserConnection?.connect()
        refreshUI()
        if (this::binding.isInitialized) {
            checkEqualiser(binding)
        }

        // Paired with the unregister in onStop so these broadcasts arrive only while the fragment
        // is started.
        EventsHelper.registerReceiver(requireActivity(), eventsReceiver,
            "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
            "com.garlano.mytuner.location.LOCATION_UPDATED")
    }

    override fun onStop() {
        super.onStop()
        mediaBrowserConnection?.disconnect()
        EventsHelper.unregisterReceiver(requireActivity(), eventsReceiver)
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }

    private fun startScrollingMetadata(binding: MiniPlayerABtestView) {
        // TextView marquee scrolling only runs while the view is selected, so this lets long
        // titles and subtitles scroll.
        binding.tvTitle.isSelected = true
        binding.tvSubtitle.isSelected = true
    }

    private fun initializeMediaBrowser() {
        mediaBrowserConnection = MyMediaBrowserConnection(requireContext(), MediaService2::class.java).apply {
            // One listener serves as both connection and data callback; the weak reference keeps
            // the connection from holding the fragment alive.
            val mediaSessionListener = MediaSessionListener(this@MiniPlayerFragment.weak)
            setConnectionListener(mediaSessionListener)
            addMediaControllerListener(mediaSessionListener)
        }
    }

    private fun refreshUI() {
        if (!this::binding.isInitialized) return

        // Falls back to the autoplay station when the session has no displayable metadata; with no
        // metadata and no autoplay value this is null and the bar is hidden below.
        val playable: MediaServiceDisplayPlayable? = MediaMetadataUtils.fromMetadataToDisplayInfo(mediaController?.metadata) ?: getPlayerPlaceholder()
        // States not listed here, such as buffering or none, leave the current animation
        // untouched; a null controller skips this too.
        when (mediaController?.playbackState?.state) {
            PlaybackStateCompat.STATE_CONNECTING -> {
                binding.hideErrorAnimation()
                binding.startLoadingNewItemAnimation()
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                binding.startPlayingSoundAnimation()
            }
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_STOPPED -> {
                binding.stopAllPlayAnimations()
            }
            PlaybackStateCompat.STATE_ERROR -> {
                binding.stopAllPlayAnimations()
                binding.showErrorAnimation()
            }
        }

        // Without a controller none of the views are filled in; only the root visibility below is
        // set.
        mediaController?.run {
            binding.changePlayPauseIcon(PlaybackStateUtils.isLoadingOrPlaying(playbackState))
            if (playable != null) {
                binding.hasPlayableGroup.visibility = View.VISIBLE
                playable.iconUrl?.also {
                    // A blank URL leaves whatever image is already in the icon view.
                    if (it.isNotBlank()) {
                        Picasso.get()
                            .load(it)
                            .placeholder(R.drawable.icon_stations_white)
                            .into(binding.playableIcon)
                    }

                }
                updateFavoriteButton(binding, playableContentRepository.isFavorite(playable.mediaID))
                binding.tvTitle.text = playable.title
                binding.tvSubtitle.text = playable.subtitle
            } else {
                Picasso.get().load(R.drawable.icon_stations_white).into(binding.playableIcon)
            }
        }
        // Hides the whole bar when there is nothing to show, whatever the controller state.
        binding.root.setVisibility(if (playable == null) View.GONE else View.VISIBLE)
    }

    private fun checkEqualiser(binding: MiniPlayerABtestView) {
        // The flag passed to changeAdsIcon is true only when the app is not the free edition.
        val showEqualiser = !AppSettingsManager.isFree
        binding.changeAdsIcon(showEqualiser)
    }

    private fun togglePlay() {
        // Reported to ClickedPlayUseCase even when no controller exists, in which case it stays
        // false.
        var startedPlaying: Boolean = false
        mediaController?.run {
            if (PlaybackStateUtils.isPlaying(playbackState)) {
                transportControls.pause()
            } else {
                binding.hideErrorAnimation()
                binding.startLoadingNewItemAnimation()
                startedPlaying = true

                // With session metadata the current item resumes; otherwise the autoplay station
                // is started by id, tagged with a statistics extra naming the mini player.
                if (metadata != null) {
                    transportControls.play()
                } else {
                    autoPlayRadio.value?.let {
                        val extras = bundleOf("tordato.STATISTICS" to "MINI_PLAYER")
                        transportControls.playFromMediaId(it.mediaID, extras)
                    } ?: run {
                        // No autoplay station means nothing was requested, so the click is not
                        // reported as a start.
                        startedPlaying = false
                    }
                }
            }
        }
        ClickedPlayUseCase(startedPlaying)
    }

    private fun toggleFavorite(binding: MiniPlayerABtestView) {
        val transportControls: MediaControllerCompat.TransportControls? = mediaController?.transportControls
        val mediaId = MediaMetadataUtils.fromMetadataToId(mediaController?.metadata)
        // Without a controller or a current media id the tap does nothing.
        if (transportControls != null && mediaId != null) {
            // The new state is the inverse of the repository's, sent to the session as a heart
            // rating and shown at once without waiting for the session.
            val isFavorite: Boolean = !playableContentRepository.isFavorite(mediaId)
            transportControls.setRating(RatingCompat.newHeartRating(isFavorite))
            updateFavoriteButton(binding, isFavorite)
        }
    }

    private fun showPlayerScreen() {
        val activity = requireActivity()
        (activity.application as MyApplication).analyticsManager.openedPlayerDetail()
        startActivity(SlidingPlayerActivity.startIntent(activity))
    }

    private fun purchaseAppOrShowEqualizer() {
        // Paid editions open the equalizer; the free edition is sent to the premium offer instead.
        if (!AppSettingsManager.isFree) {
            Utils.showEqualizerDialog(requireActivity())
        } else {
            BillingUseCase.showPrePurchaseScreen(requireActivity())
        }
    }

    private fun updateFavoriteButton(binding: MiniPlayerABtestView, isFavorite: Boolean) {
        binding.changeIsFavoriteIcon(isFavorite)
    }

    private fun getPlayerPlaceholder(): MediaServiceDisplayPlayable? {
        // Converts the autoplay station into display info, or gives null when none is set.
        return autoPlayRadio.value?.run {
            MediaMetadataUtils.toDisplayInfo(this, null)
        }
    }

    /**
     * Each callback does nothing once the weakly held fragment has been collected.
     */
    class MediaSessionListener(private val owner: WeakReference<MiniPlayerFragment>) : MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {

        override fun onConnected(mediaController: MediaControllerCompat) {
            owner.get()?.run {
                // With an item already in the session its metadata is shown; otherwise the bar
                // follows the autoplay station, redrawing on each change while the view lifecycle
                // is active.
                if (MediaMetadataUtils.fromMetadataToId(mediaController.metadata) != null) {

                    // display current playing station
                    refreshUI()
                } else {

                    // display autoplay station
                    autoPlayRadio.observe(viewLifecycleOwner, Observer {
                        refreshUI()
                    })
                }
            }
        }

        override fun onDisconnected() {

        }

        /**
         * Metadata and playback-state changes both simply redraw the bar from the controller.
         */
        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            owner.get()?.run {
                refreshUI()
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            owner.get()?.run {
                refreshUI()
            }
        }
    }
}
