/*
 * Does nothing in every method. registerPlayStarted always returns null, so callers never get a
 * GamesStartedItem to pass to registerPlayEnded.
 */
package com.garlano.gamesapi

import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType
import com.garlano.gamesapi.repository.GamesRepository2
import com.garlano.gamesapi.repository.GamesStartedItem

object FakeGamesRepository2 : GamesRepository2 {
    override suspend fun onAppCreated() {
    }

    override suspend fun onAppForegrounded() {
    }

    override suspend fun onAppBackgrounded() {
    }

    override fun registerTopTabClick(type: GameTopTabType) {
    }

    override fun registerBottomMenuClick(type: GameBottomMenuType) {
    }

    override fun registerPreferencesClick() {
    }

    override fun registerSearch(query: String) {
    }

    override fun registerInterstitial() {
    }

    /**
     * Returning null matches the nullable result declared by the interface.
     */
    override suspend fun registerPlayStarted(
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean,
    ) = null

    override suspend fun registerPlayEnded(
        item: GamesStartedItem,
        fromError: Boolean,
    ) {
    }
}
