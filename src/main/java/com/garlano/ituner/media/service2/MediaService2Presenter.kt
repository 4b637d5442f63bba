/*
 * Plays one radio or podcast episode at a time for MediaService2 and reflects it on the service's
 * media session. Each entry point (search, media id, play, pause, stop) funnels into
 * prepareAndPlay or setState: prepareAndPlay looks the id up in the database, releases any earlier
 * player, publishes metadata, marks the session CONNECTING and prepares a new MediaPlayer
 * asynchronously. The player, the current media id and the last published state are shared between
 * the calls, and play() uses the state to choose between resuming and reloading. Search work runs
 * on a main-thread coroutine scope that destroy() cancels.
 */
package com.garlano.ituner.media.service2

import android.content.Intent
import android.media.MediaPlayer
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.edit
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.MusicMetadata
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Plays one playable at a time for MediaService2 with a MediaPlayer and publishes its metadata
 * and playback state on the service's session.
 */
class MediaService2Presenter(private val service: MediaService2)
{
    /**
     * Public so the top-level prepareAndPlayFromSearch extension can reach it.
     */
    val appContentRepository = CountryContentRepository(GetLastLocationAny)

    /**
     * Search coroutines run on the main thread and are cancelled together in destroy().
     */
    private val scope = MainScope()
    /**
     * Null when nothing is loaded or after release().
     */
    private var player: MediaPlayer? = null
    /**
     * Kept after stop() so a later play() can reload the same playable.
     */
    private var mediaId: MediaServiceMediaId? = null
    /**
     * Mirrors the last state published on the session.
     */
    private var state = PlaybackStateCompat.STATE_NONE

    fun playFromSearch(query: String)
    {
        // Returns at once; the lookup and the start of playback happen later in the coroutine.
        scope.launch { prepareAndPlayFromSearch(query) }
    }

    /** Nothing happens when the id names no playable in the database. */
    fun prepareAndPlay(mediaId: MediaServiceMediaId?, duration: Long?, metadata: MusicMetadata?)
    {
        val daoSession = MyApplication.getInstance().daoSession
        // The lookup yields the playable and its stream URL, or null, so an unknown id returns
        // before release() and leaves current playback untouched.
        val (playable, url) = when (mediaId)
        {
            is MediaServiceMediaId.RadioId -> Radio.get(daoSession, mediaId.radioId)?.let { it to it.streamURL }
            is MediaServiceMediaId.PodcastEpisodeId -> PodcastEpisode.get(daoSession, mediaId.episodeId)?.let { it to it.streamURL }
            null -> null
        } ?: return

        // Only one MediaPlayer exists at a time; the old one is freed before the new one is built.
        release()
        this.mediaId = mediaId
        // Read by the autoplay of the mini player.
        if (playable is Radio) MyApplication.getInstance().preferences.edit { putLong(PREF_LAST_RADIO_ID, playable.id) }
        service.session.setMetadata(MediaMetadataUtils.toMetadata(service, playable, duration, metadata))
        // The session shows CONNECTING until the prepared listener switches it to PLAYING.
        setState(PlaybackStateCompat.STATE_CONNECTING)
        // Started, the service outlives its clients' unbinding until playback stops.
        service.startService(Intent(service, MediaService2::class.java))
        player = MediaPlayer().apply {
            setOnPreparedListener { start(); setState(PlaybackStateCompat.STATE_PLAYING) }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            setOnErrorListener { _, _, _ -> setState(PlaybackStateCompat.STATE_ERROR); true }
            // setDataSource can throw on a bad URL; the failure is published as ERROR while the
            // unprepared player is still kept.
            runCatching { setDataSource(url); prepareAsync() }.onFailure { setState(PlaybackStateCompat.STATE_ERROR) }
        }
    }

    /** Resumes a paused player; otherwise loads the current playable again. */
    fun play()
    {
        val player = player
        // For example, after pause() the player exists and the state is PAUSED, so it resumes in
        // place. After stop() the player is null, so the playable is fetched and prepared again,
        // and with no mediaId nothing happens.
        if (player != null && state == PlaybackStateCompat.STATE_PAUSED)
        {
            player.start()
            setState(PlaybackStateCompat.STATE_PLAYING)
        }
        else prepareAndPlay(mediaId, null, null)
    }

    fun pause()
    {
        player?.pause()
        // PAUSED is published even without a player, and a later play() then reloads.
        setState(PlaybackStateCompat.STATE_PAUSED)
    }

    fun stop()
    {
        release()
        setState(PlaybackStateCompat.STATE_STOPPED)
        // Ends the started state entered in prepareAndPlay.
        service.stopSelf()
    }

    fun setFavorite(favorite: Boolean)
    {
        // Does nothing until something has been loaded.
        mediaId?.let { UserContentRepository().setFavorite(it, favorite) }
    }

    fun destroy()
    {
        release()
        // No final state is published, unlike stop().
        scope.cancel()
    }

    private fun release()
    {
        player?.release()
        player = null
    }

    private fun setState(state: Int)
    {
        this.state = state
        // The same actions are offered in every state, and the position is always reported as
        // unknown at normal speed.
        service.session.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build())
    }

    companion object
    {
        const val PREF_LAST_RADIO_ID = "media.LAST_PLAYED_RADIO_ID"

        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH or PlaybackStateCompat.ACTION_SET_RATING
    }
}

/**
 * A blank query picks at random from up to 100 top stations; any other query searches local
 * stations. No match, an empty list or an unparseable media id leaves playback unchanged.
 */
private suspend fun MediaService2Presenter.prepareAndPlayFromSearch(query: String)
{
    // A blank query plays a random top station
    val playable = when {
        query.isBlank() ->
        {
            appContentRepository.getTopStations(100).randomOrNull()
        }

        else ->
        {
            appContentRepository.searchLocalStation(query)
        }
    } ?: return

    this.prepareAndPlay(MediaServiceMediaId.fromMediaId(playable.mediaID), null, null)
}
