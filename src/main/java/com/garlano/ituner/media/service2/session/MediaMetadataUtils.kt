/*
 * Converts between the app's Playable objects and the MediaMetadataCompat the session publishes,
 * in both directions. toMetadata writes three groups of keys: custom extras describing the
 * playable, the standard title, artist and art keys taken from the current song, and the display
 * keys that prefer song details over the playable's own. The fromMetadata functions read those
 * keys back. They return null when no metadata is given, and fromMetadataToPlayable also returns
 * null when the stored media id cannot be parsed.
 */
package com.garlano.ituner.media.service2.session

import android.content.Context
import android.support.v4.media.MediaMetadataCompat

import com.garlano.ituner.media.service2.session.mapping.MediaServiceDisplayPlayable
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.media.service2.session.mapping.MediaServicePlayable
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio

object MediaMetadataUtils
{
    // Custom keys written by toMetadata and read back by fromMetadataToPlayable.
    private const val EXTRA_PLAYABLE_TITLE = "tordato.media.metadata.PLAYABLE_TITLE"
    private const val EXTRA_PLAYABLE_SUBTITLE = "tordato.media.metadata.PLAYABLE_SUBTITLE"
    private const val EXTRA_PLAYABLE_ICON_URI = "tordato.media.metadata.PLAYABLE_ICON_URI"
    private const val EXTRA_PLAYABLE_IS_SEEKABLE = "tordato.media.metadata.PLAYABLE_IS_SEEKABLE"

    @JvmStatic
    fun fromMetadataToId(metadata: MediaMetadataCompat?): MediaServiceMediaId?
    {
        return MediaServiceMediaId.fromMediaId(metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
    }

    @JvmStatic
    fun fromMetadataToPlayable(metadata: MediaMetadataCompat?): MediaServicePlayable?
    {
        if (metadata == null) return null

        val mediaId = fromMetadataToId(metadata) ?: return null
        // getString also returns values stored with putText, because it converts the stored
        // CharSequence to a String.
        val extraPlayableTitle = metadata.getString(EXTRA_PLAYABLE_TITLE)
        val extraPlayableSubtitle = metadata.getString(EXTRA_PLAYABLE_SUBTITLE)
        val extraPlayableIconUri = metadata.getString(EXTRA_PLAYABLE_ICON_URI)
        // A missing key reads as 0, so a playable is seekable only when 1 was stored, and the
        // duration then reads as 0.
        val extraPlayableIsSeekable = metadata.getLong(EXTRA_PLAYABLE_IS_SEEKABLE) != 0L
        val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)

        val metadataTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
        val metadataArtist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
        val metadataAlbumCoverUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)

        // Song details are rebuilt only when all three keys are present, with the fourth argument
        // left null.
        val musicMetadata = if (metadataTitle != null && metadataArtist != null && metadataAlbumCoverUrl != null)
        {
            MusicMetadata(metadataArtist, metadataTitle, metadataAlbumCoverUrl, null)
        }
        else null

        return MediaServicePlayable(
            mediaID = mediaId,
            title = extraPlayableTitle,
            subtitle = extraPlayableSubtitle,
            iconUri = extraPlayableIconUri,
            isSeekable = extraPlayableIsSeekable,
            duration = duration,
            metadata = musicMetadata
        )
    }

    @JvmStatic
    fun fromMetadataToDisplayInfo(metadata: MediaMetadataCompat?): MediaServiceDisplayPlayable?
    {
        if (metadata == null) return null

        return MediaServiceDisplayPlayable(
            mediaID = fromMetadataToId(metadata),
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE),
            subtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE),
            iconUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
        )
    }

    @JvmStatic
    fun toMetadata(context: Context, playable: Playable?, duration: Long? = null, metadata: MusicMetadata? = null): MediaMetadataCompat?
    {
        if (playable == null) return null

        val builder = MediaMetadataCompat.Builder()
        return this.toMetadata(context, builder, playable, duration, metadata).build()
    }

    @JvmStatic
    fun toMetadata(context: Context, builder: MediaMetadataCompat.Builder, playable: Playable?, duration: Long? = null, metadata: MusicMetadata? = null): MediaMetadataCompat.Builder
    {
        // Every key the normal branch writes is cleared here, so a reused builder keeps nothing
        // from an earlier playable.
        if (playable == null) return builder.run {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, null)
            putText(EXTRA_PLAYABLE_TITLE, null)
            putText(EXTRA_PLAYABLE_SUBTITLE, null)
            putString(EXTRA_PLAYABLE_ICON_URI, null)
            putLong(EXTRA_PLAYABLE_IS_SEEKABLE, 0L)

            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, null)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, null)
            putString(MediaMetadataCompat.METADATA_KEY_ART_URI, null)

            putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, null)
            putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, null)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, null)
        }

        // Radios and unknown durations are marked as unset (Long.MIN_VALUE + 1)
        val duration = when
        {
            playable is Radio -> -9223372036854775807L
            duration == null -> -9223372036854775807L
            else -> duration
        }

        // The subtitle depends on the last known location, which is looked up on each call.
        val location = GetLastLocationAny()

        val playableTitle = playable.getTitle()
        val playableSubTitle = playable.getSubTitle(location)
        val playableIconUri = playable.getImageURL()

        val musicMetadataSong = metadata?.song
        val musicMetadataArtist = metadata?.artist
        val musicMetadataAlbumCoverUrl = metadata?.albumCoverUrl

        val additionalDisplayString = metadata?.displayString
        val displayTitle = playableTitle
        // For example, a displayString of "  " counts as blank, so the playable's own subtitle is
        // shown; "Artist - Song" would replace it.
        val displaySubTitle = if (additionalDisplayString.isNullOrBlank()) playableSubTitle else metadata?.displayString
        // A blank album cover URL falls back to the playable's image.
        val displayIconUri = if (metadata?.albumCoverUrl.isNullOrBlank()) playableIconUri else metadata?.albumCoverUrl

        return builder.run {
            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, playable.mediaID)
            putText(EXTRA_PLAYABLE_TITLE, playableTitle)
            putText(EXTRA_PLAYABLE_SUBTITLE, playableSubTitle)
            putString(EXTRA_PLAYABLE_ICON_URI, playableIconUri)
            // Only podcast episodes are marked seekable.
            putLong(EXTRA_PLAYABLE_IS_SEEKABLE, if (playable is PodcastEpisode) 1L else 0L)

            putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            // The standard title, artist and art keys hold the current song and stay null when no
            // MusicMetadata is given.
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, musicMetadataSong)
            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, musicMetadataArtist)
            putString(MediaMetadataCompat.METADATA_KEY_ART_URI, musicMetadataAlbumCoverUrl)

            putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, displayTitle)
            putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, displaySubTitle)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, displayIconUri)
        }
    }

    @JvmStatic
    fun toDisplayInfo(playable: Playable, metadata: MusicMetadata?): MediaServiceDisplayPlayable
    {
        // Only a null or empty displayString falls back to the playable's subtitle, so a
        // whitespace-only string is kept, which differs from toMetadata.
        val displaySubtitle = metadata?.displayString.takeUnless { it.isNullOrEmpty() } ?: playable.getSubTitle(GetLastLocationAny())

        return MediaServiceDisplayPlayable(
            mediaID = MediaServiceMediaId.fromMediaId(playable.mediaID),
            title = playable.title,
            subtitle = displaySubtitle,
            iconUrl = metadata?.albumCoverUrl ?: playable.imageURL
        )
    }
}
