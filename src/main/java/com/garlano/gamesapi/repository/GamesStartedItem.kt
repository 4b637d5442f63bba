package com.garlano.gamesapi.repository

import com.garlano.gamesapi.model.GamePlayableType

/** A play that started, as registerPlayStarted returns it. */
data class GamesStartedItem(val playableId: Long, val type: GamePlayableType, val startedAtMillis: Long)
