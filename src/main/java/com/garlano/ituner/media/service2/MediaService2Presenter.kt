package com.garlano.ituner.media.service2

import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId

private suspend fun MediaService2Presenter.prepareAndPlayFromSearch(query: String)
{
    // A blank query plays a random top station
    val playable = when {
        // If either branch yields null, the whole call returns without starting playback.
        query.isBlank() ->
        {
            // At most 100 top stations are drawn from.
            appContentRepository.getTopStations(100).random()
        }

        else ->
        {
            appContentRepository.searchLocalStation(query)
        }
    } ?: return

    this.prepareAndPlay(MediaServiceMediaId.fromMediaId(playable.mediaID), null, null)
}
