/*
 * Reads podcasts and episodes through the application's station database session, querying anew on
 * every call.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode

/** Podcasts and their episodes, from the station database. */
object PodcastsRepository {

    fun getPodcasts(countryCode: String): List<Podcast>? {
        // The country code is matched without regard to case, so "us" and "US" give the same
        // podcasts.
        return Podcast.getForCountry(MyApplication.getInstance().daoSession, countryCode)
    }

    fun getEpisodesForPodcast(podcastId: Long, newestFirst: Boolean): List<PodcastEpisode>? {
        return PodcastEpisode.getForPodcast(MyApplication.getInstance().daoSession, podcastId, newestFirst)
    }
}
