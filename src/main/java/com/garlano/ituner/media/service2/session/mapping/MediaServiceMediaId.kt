/*
 * Converts between the string media IDs used by the media session and typed radio or
 * podcast-episode IDs. Each subtype builds its string from a prefix plus its numeric IDs, and
 * fromMediaId parses those strings back, so an ID's string form parses back to an equal object.
 * Anything fromMediaId cannot read gives null rather than an exception.
 */
package com.garlano.ituner.media.service2.session.mapping

/**
 * Defines all forms of mediaId that the MediaService may receive.
 * Format of radios is "Radio:$radioId"
 * Format of podcasts is "PodcastEpisode:$episodeId/Podcast:$podcastId"
 */
sealed interface MediaServiceMediaId {

    fun toMediaSessionId(): String

    /**
     * The comparison rebuilds the canonical string, so "Radio:05" is not equal to RadioId(5) here
     * even though fromMediaId parses it to that value.
     */
    fun equalsMediaId(mediaId: String): Boolean {
        return toMediaSessionId() == mediaId
    }

    data class RadioId(val radioId: Long) : MediaServiceMediaId {
        override fun toMediaSessionId(): String {
            return MEDIA_TYPE_RADIO + radioId
        }
    }

    data class PodcastEpisodeId(val episodeId: Long, val podcastId: Long) : MediaServiceMediaId {
        override fun toMediaSessionId(): String {
            return MEDIA_TYPE_PODCAST_EPISODE + episodeId + "/" + MEDIA_TYPE_PODCAST + podcastId
        }
    }

    companion object {
        @JvmStatic
        fun fromMediaId(mediaId: String?): MediaServiceMediaId? {
            if (mediaId == null) {
                return null
            } else if (mediaId.startsWith(MEDIA_TYPE_RADIO)) {
                // Text that is not a valid Long, such as "Radio:abc" or a number that overflows
                // Long, gives null and falls through to the final return null.
                val radioId = mediaId.substringAfter(MEDIA_TYPE_RADIO).toLongOrNull()
                if (radioId != null) {
                    return RadioId(radioId)
                }
            } else if (mediaId.startsWith(MEDIA_TYPE_PODCAST_EPISODE)) {
                // For example, "PodcastEpisode:7/Podcast:3" splits into two parts and yields
                // episode 7 and podcast 3. Any parts after the second are ignored, and without a
                // second part the podcast ID is null and the ID is rejected.
                val splitMediaId = mediaId.split('/')
                val episodeIdAux = splitMediaId[0].substringAfter(MEDIA_TYPE_PODCAST_EPISODE)
                val podcastIdAux = splitMediaId.getOrNull(1)?.substringAfter(MEDIA_TYPE_PODCAST)
                val episodeId = episodeIdAux.toLongOrNull()
                val podcastId = podcastIdAux?.toLongOrNull()

                if (episodeId != null && podcastId != null) {
                    return PodcastEpisodeId(episodeId = episodeId, podcastId = podcastId)
                }
            }
            return null
        }

        private const val MEDIA_TYPE_RADIO = "Radio:"
        private const val MEDIA_TYPE_PODCAST = "Podcast:"
        private const val MEDIA_TYPE_PODCAST_EPISODE = "PodcastEpisode:"
    }
}
