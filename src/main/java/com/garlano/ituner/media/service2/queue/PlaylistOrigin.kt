/*
 * Names, with the id it needs where there is one, which list of stations or which podcast a
 * playlist was built from.
 */
package com.garlano.ituner.media.service2.queue

sealed interface PlaylistOrigin
{
    data object None : PlaylistOrigin

    data object FavoriteStations : PlaylistOrigin

    data object RecentStations : PlaylistOrigin

    data object NearMeStations : PlaylistOrigin

    data object TopStations : PlaylistOrigin

    data class RegionStations(val regionId: Long) : PlaylistOrigin

    data class Podcast(val podcastId: Long) : PlaylistOrigin
}
