package com.garlano.gamesapi.model

/** The home screen's top tabs. */
enum class GameTopTabType { NATIONALS, REGIONALS, WORLD, PODCASTS }

/** The bottom menu's entries. */
enum class GameBottomMenuType { HOME, FAVORITES, SEARCH, SETTINGS }

enum class GamePlayableType { RADIO, PODCAST_EPISODE }
