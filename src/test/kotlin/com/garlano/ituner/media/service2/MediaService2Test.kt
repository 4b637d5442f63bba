/*
 * Robolectric tests bind MediaService2, connect a MyMediaBrowserConnection to it, and record every
 * playback state the controller reports. idle() runs the main looper so that commands and
 * callbacks complete before the assertions. playing() returns the media id of the controller's
 * current metadata after MediaSystem.publish.
 */
package com.garlano.ituner.media.service2

import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.garlano.ituner.media.service2.session.MediaMetadataUtils
import com.garlano.ituner.media.service2.session.PlaybackStateUtils
import com.garlano.mytuner.dataprovider.db.objects.Radio
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaService2Test {
    private val app = MyApplication.getInstance()
    /**
     * Every reported state in order; metadata changes are ignored.
     */
    private val states = mutableListOf<Int>()
    private lateinit var service: MediaService2
    private lateinit var controller: MediaControllerCompat
    /**
     * Read through the controller each time, because the controller is only set in setUp.
     */
    private val controls get() = controller.transportControls

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun playing() = MediaSystem.publish(service, controller).let { controller.metadata.description.mediaId }

    /**
     * The connection must be idled before mediaController is read, or the !! fails.
     */
    @Before fun setUp() {
        service = MediaSystem.bind()
        MyMediaBrowserConnection(app, MediaService2::class.java).apply {
            addMediaControllerListener(object : MyMediaBrowserConnection.DataListener {
                override fun onMetadataChanged(metadata: MediaMetadataCompat) {}
                override fun onPlaybackStateChanged(state: PlaybackStateCompat) { states += state.state }
            })
            connect()
            idle()
            controller = mediaController!!
        }
    }

    @Test fun playFromListPublishesThePlayableAndItsStates() {
        controls.playFromMediaId("Radio:1", null)
        idle()
        // Playing a list item reports connecting, then playing.
        assertEquals(listOf(STATE_CONNECTING, STATE_PLAYING), states)
        assertTrue(PlaybackStateUtils.isPlaying(controller.playbackState))
        assertEquals("Radio:1", playing())
        val expected = MediaMetadataUtils.toMetadata(app, Radio.get(app.daoSession, 1))
        // Compared as playables, not as metadata objects.
        assertEquals(MediaMetadataUtils.fromMetadataToPlayable(expected), MediaMetadataUtils.fromMetadataToPlayable(controller.metadata))

        controls.pause()
        idle()
        assertFalse(PlaybackStateUtils.isLoadingOrPlaying(controller.playbackState))
        controls.play()
        controls.playFromMediaId("Radio:3", null)
        idle()
        // Pause and play add PAUSED and PLAYING, and Radio:3 ends in STATE_ERROR after connecting.
        assertEquals(listOf(STATE_CONNECTING, STATE_PLAYING, STATE_PAUSED, STATE_PLAYING, STATE_CONNECTING, STATE_ERROR), states)
    }

    @Test fun playFromSearchPlaysAMatchOrATopStationOrNothing() {
        // A search with no match and an unknown radio id report no state at all.
        controls.playFromSearch("polka", null)
        controls.playFromMediaId("Radio:99", null)
        idle()
        assertTrue(states.isEmpty())
        controls.playFromSearch("jazz", null)
        idle()
        // A matching search plays the matching station.
        assertEquals("Radio:2", playing())
        controls.playFromSearch(" ", null)
        idle()
        // A blank search plays one of the top stations.
        assertTrue(playing() in setOf("Radio:1", "Radio:2"))
        assertEquals(STATE_PLAYING, states.last())
        app.daoSession.database.execSQL("DELETE FROM radio")
        states.clear()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // Collects uncaught exceptions on this thread, so a crash on the main looper shows up in
        // the assertion below.
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        controls.playFromSearch(" ", null) // no top stations: nothing to play, and no crash
        idle()
        // Restores the handler before asserting, so a failure does not leave it replaced.
        thread.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        assertTrue(states.isEmpty())
    }
}
