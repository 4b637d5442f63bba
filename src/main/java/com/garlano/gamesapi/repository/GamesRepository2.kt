/*
 * Contract for recording app lifecycle events, menu interactions and game plays. A non-null item
 * returned by registerPlayStarted is what registerPlayEnded later receives, while a null result
 * leaves nothing to end.
 */
package com.garlano.gamesapi.repository

import com.garlano.gamesapi.model.GameBottomMenuType
import com.garlano.gamesapi.model.GamePlayableType
import com.garlano.gamesapi.model.GameTopTabType

interface GamesRepository2 {
    // App lifecycle
    suspend fun onAppCreated()
    suspend fun onAppForegrounded()
    suspend fun onAppBackgrounded()

    // Menu interaction
    fun registerTopTabClick(type: GameTopTabType)
    fun registerBottomMenuClick(type: GameBottomMenuType)
    fun registerPreferencesClick()
    fun registerSearch(query: String)

    // Games lifecycle
    fun registerInterstitial()
    suspend fun registerPlayStarted(
        playableId: Long,
        type: GamePlayableType,
        success: Boolean,
        isFavorite: Boolean,
    ): GamesStartedItem?

    suspend fun registerPlayEnded(
        item: GamesStartedItem,
        fromError: Boolean,
    )
}
