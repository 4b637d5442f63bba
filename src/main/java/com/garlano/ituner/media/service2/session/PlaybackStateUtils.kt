/*
 * Reads playback states, treating null as neither playing nor loading, and counting connecting as
 * loading.
 */
package com.garlano.ituner.media.service2.session

import android.support.v4.media.session.PlaybackStateCompat

object PlaybackStateUtils
{
    @JvmStatic
    fun isPlaying(state: PlaybackStateCompat?): Boolean = state?.state == PlaybackStateCompat.STATE_PLAYING

    @JvmStatic
    fun isLoadingOrPlaying(state: PlaybackStateCompat?): Boolean =
        isPlaying(state) || state?.state == PlaybackStateCompat.STATE_CONNECTING
}
