package com.garlano.ituner.media.service2.session

/** Track info of a stream; displayString, when not blank, replaces the playable's subtitle. */
data class MusicMetadata(val artist: String, val song: String, val albumCoverUrl: String, val displayString: String?)
