/*
 * Robolectric tests check that media session ids print and parse back, with malformed ids giving
 * null. They also check that metadata built from a radio or a podcast episode converts back to a
 * MediaServicePlayable, and which text becomes the displayed subtitle and icon.
 */
package com.garlano.ituner.media.service2

import android.support.v4.media.MediaMetadataCompat
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.MediaMetadataUtils.fromMetadataToPlayable
import com.garlano.ituner.media.service2.session.MediaMetadataUtils.toDisplayInfo
import com.garlano.ituner.media.service2.session.MediaMetadataUtils.toMetadata
import com.garlano.ituner.media.service2.session.MusicMetadata
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId.*
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId.Companion.fromMediaId
import com.garlano.ituner.media.service2.session.mapping.MediaServicePlayable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaMetadataUtilsTest {
    private val app = MyApplication.getInstance()

    @Test fun mediaIdsParseBackAndMalformedOnesAreNull() {
        // An episode id prints its episode number first, then its podcast number.
        assertEquals("PodcastEpisode:7/Podcast:3", PodcastEpisodeId(7, 3).toMediaSessionId())
        listOf(RadioId(42), PodcastEpisodeId(7, 3)).forEach { assertEquals(it, fromMediaId(it.toMediaSessionId())) }
        // Null, a non-numeric number, a missing or empty podcast part, and a bare podcast id all
        // parse to null.
        listOf(null, "Radio:x", "PodcastEpisode:7", "PodcastEpisode:7/Podcast:", "Podcast:3").forEach { assertNull(fromMediaId(it)) }
        // Ids compare as strings, so "Radio:042" does not match RadioId(42).
        assertTrue(RadioId(42).equalsMediaId("Radio:42") && !RadioId(42).equalsMediaId("Radio:042"))
    }

    @Test fun metadataRoundTripsForRadiosAndEpisodes() {
        // Rows are inserted with plain SQL: country 1, radio 1 in that country, podcast 3, and
        // episode 7 of podcast 3.
        listOf("country VALUES (1, 'Home', 'HM', 0)", "radio(id, name, image_url, country_id) VALUES (1, 'Rock FM', 'http://logo', 1)",
            "podcast VALUES (3, 'Talks', '', 'HM')", "podcast_episode VALUES (7, 3, 'Episode', 'http://ep', '', 0)")
            .forEach { app.daoSession.database.execSQL("INSERT INTO $it") }
        val radio = Radio.get(app.daoSession, 1)
        val music = MusicMetadata("Artist", "Song", "http://cover", "Song by Artist")

        // For a radio, the 5000 ms position is not kept (the playable reports Long.MIN_VALUE + 1)
        // and the country name is the subtitle. The music's display string becomes the description
        // subtitle but is not read back.
        val radioMetadata = toMetadata(app, radio, 5000L, music)!!
        assertEquals(MediaServicePlayable(RadioId(1), "Rock FM", "Home", "http://logo", false, Long.MIN_VALUE + 1, music.copy(displayString = null)),
            fromMetadataToPlayable(radioMetadata))
        assertEquals("Song by Artist", radioMetadata.description.subtitle)
        assertEquals("http://cover", radioMetadata.description.iconUri.toString())
        // An episode keeps the 5000 ms position, takes its podcast's name as the subtitle, and
        // carries no music.
        assertEquals(MediaServicePlayable(PodcastEpisodeId(7, 3), "Episode", "Talks", "http://ep", true, 5000L, null),
            fromMetadataToPlayable(toMetadata(app, PodcastEpisode.get(app.daoSession, 7), 5000L)))

        // A blank display string leaves the playable's subtitle.
        assertEquals("Home", toMetadata(app, radio, null, music.copy(displayString = " "))!!.description.subtitle)
        // An empty string behaves the same as a blank one.
        assertEquals("Home", toDisplayInfo(radio, music.copy(displayString = "")).subtitle)
        // No playable gives no metadata, and metadata with no fields gives no playable.
        assertNull(toMetadata(app, null))
        assertNull(fromMetadataToPlayable(MediaMetadataCompat.Builder().build()))
    }
}
