/*
 * Runs a media browser service whose session forwards play, pause, stop, search and rating
 * commands to a presenter created with it. onCreate builds the session, sets its callback,
 * activates it and publishes its token so that controllers can connect. onDestroy destroys the
 * presenter, then releases the session. Browsing gives a fixed root with no children.
 */
package com.garlano.ituner.media.service2

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId

/**
 * The media browser service: its session takes the transport commands of the app's media
 * controllers and hands them to the presenter. It browses no content.
 */
class MediaService2 : MediaBrowserServiceCompat()
{
    lateinit var session: MediaSessionCompat
        private set

    private lateinit var presenter: MediaService2Presenter

    override fun onCreate()
    {
        super.onCreate()
        session = MediaSessionCompat(this, "MediaService2")
        presenter = MediaService2Presenter(this)
        session.setCallback(object : MediaSessionCompat.Callback()
        {
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) =
                presenter.prepareAndPlay(MediaServiceMediaId.fromMediaId(mediaId), null, null)

            // A null query becomes an empty string before it reaches the presenter.
            override fun onPlayFromSearch(query: String?, extras: Bundle?) = presenter.playFromSearch(query.orEmpty())

            override fun onPlay() = presenter.play()

            override fun onPause() = presenter.pause()

            override fun onStop() = presenter.stop()

            // Only the rating's heart state is used, as the favourite flag.
            override fun onSetRating(rating: RatingCompat) = presenter.setFavorite(rating.hasHeart())
        })
        session.isActive = true
        // Publishing the token lets MediaBrowserCompat clients reach the session, so it must come
        // after the session is created.
        sessionToken = session.sessionToken
    }

    override fun onDestroy()
    {
        presenter.destroy()
        session.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) =
        MediaBrowserServiceCompat.BrowserRoot("root", null)

    /**
     * Every parent, the root included, gets an empty list.
     */
    override fun onLoadChildren(parentId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) =
        result.sendResult(mutableListOf())
}
