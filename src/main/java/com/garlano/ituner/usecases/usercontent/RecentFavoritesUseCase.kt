package com.garlano.ituner.usecases.usercontent

import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.ituner.repositories.PodcastsRepository
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

// The podcasts repository is taken as the callers pass it; favourites need no more than the
// user content.
class RecentFavoritesUseCase(
    private val userContent: UserContentRepository,
    podcasts: PodcastsRepository,
    private val analytics: AnalyticsManager2,
) {

    /** Flips the item's favourite state and gives the new one; adding is reported. */
    fun toggleFavoriteSync(item: UserSelectable): Boolean {
        val favorite = !userContent.isFavorite(item)
        userContent.setFavorite(item, favorite)
        if (favorite) {
            analytics.addedToFavorites()
        }
        return favorite
    }
}
