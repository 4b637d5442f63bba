/*
 * Connects to a media browser service and keeps a media controller for its session while the
 * connection lasts. connect starts the browser. On connection, a controller is built from the
 * session token, given the shared callback and handed to the connection listener. Suspension or
 * disconnect unregisters that callback and drops the controller. The callback passes non-null
 * metadata and playback-state changes to every registered data listener, and listeners can be
 * registered before connect.
 */
package com.garlano.ituner.media.service2.connection

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat

/**
 * A media browser connection to the service; its controller exists while connected and hands
 * metadata and playback state changes to the data listeners.
 */
class MyMediaBrowserConnection(private val context: Context, serviceClass: Class<out MediaBrowserServiceCompat>)
{
    interface ConnectionListener
    {
        fun onConnected(mediaController: MediaControllerCompat)
        fun onDisconnected()
    }

    interface DataListener
    {
        fun onMetadataChanged(metadata: MediaMetadataCompat)
        fun onPlaybackStateChanged(state: PlaybackStateCompat)
    }

    /**
     * Null before the connection is made, after suspension and after disconnect.
     */
    var mediaController: MediaControllerCompat? = null
        private set

    /**
     * Only one connection listener is kept, and setting another replaces it.
     */
    private var connectionListener: ConnectionListener? = null
    /**
     * Listeners are only ever added here, and each one receives every later change.
     */
    private val dataListeners = mutableListOf<DataListener>()

    private val controllerCallback = object : MediaControllerCompat.Callback()
    {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?)
        {
            metadata?.let { m -> dataListeners.forEach { it.onMetadataChanged(m) } }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?)
        {
            state?.let { s -> dataListeners.forEach { it.onPlaybackStateChanged(s) } }
        }
    }

    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(context, ComponentName(context, serviceClass),
        object : MediaBrowserCompat.ConnectionCallback()
        {
            override fun onConnected()
            {
                // mediaBrowser can be read inside its own callback because onConnected runs only
                // after connect, when the field is already assigned.
                val controller = MediaControllerCompat(context, mediaBrowser.sessionToken)
                controller.registerCallback(controllerCallback)
                mediaController = controller
                connectionListener?.onConnected(controller)
            }

            override fun onConnectionSuspended()
            {
                // The controller is released first, so mediaController is already null when
                // onDisconnected runs.
                releaseController()
                connectionListener?.onDisconnected()
            }
        }, null)

    fun setConnectionListener(listener: ConnectionListener)
    {
        connectionListener = listener
    }

    fun addMediaControllerListener(listener: DataListener)
    {
        dataListeners += listener
    }

    fun connect() = mediaBrowser.connect()

    fun disconnect()
    {
        // disconnect does not notify the connection listener.
        releaseController()
        mediaBrowser.disconnect()
    }

    private fun releaseController()
    {
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
    }
}
