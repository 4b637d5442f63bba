/*
 * Connects to MediaService2 through MyMediaBrowserConnection only while the screen is started: it
 * connects in onStart and disconnects in onStop. It copies the playing item's title and subtitle
 * into two labels. onConnected applies the metadata the controller already holds, so the labels
 * fill in without waiting for a change. Later updates come through onMetadataChanged.
 */
package com.tordato.countryradios.screens.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.garlano.ituner.media.service2.MediaService2
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.tordato.countryradios.R

/** The player screen: the title and subtitle of the playing station. */
class SlidingPlayerActivity : FragmentActivity(R.layout.activity_sliding_player),
    MyMediaBrowserConnection.ConnectionListener, MyMediaBrowserConnection.DataListener {

    private lateinit var connection: MyMediaBrowserConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once here and registered for both connection and controller callbacks before
        // onStart can connect.
        connection = MyMediaBrowserConnection(this, MediaService2::class.java).apply {
            setConnectionListener(this@SlidingPlayerActivity)
            addMediaControllerListener(this@SlidingPlayerActivity)
        }
    }

    override fun onStart() {
        super.onStart()
        connection.connect()
    }

    override fun onStop() {
        super.onStop()
        connection.disconnect()
    }

    override fun onConnected(mediaController: MediaControllerCompat) {
        // With no metadata yet, the labels keep their layout text until the first change.
        mediaController.metadata?.let { onMetadataChanged(it) }
    }

    override fun onDisconnected() {
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat) {
        // Looks both views up on each change instead of caching them.
        findViewById<TextView>(R.id.tv_player_title).text = metadata.description.title
        findViewById<TextView>(R.id.tv_player_subtitle).text = metadata.description.subtitle
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
    }

    companion object {
        fun startIntent(context: Context) = Intent(context, SlidingPlayerActivity::class.java)
    }
}
