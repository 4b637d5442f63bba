/*
 * A playable as the service plays it: a non-null media id, texts, seekability, duration and
 * optional stream metadata.
 */
package com.garlano.ituner.media.service2.session.mapping

import com.garlano.ituner.media.service2.session.MusicMetadata

data class MediaServicePlayable(
    val mediaID: MediaServiceMediaId,
    val title: String?,
    val subtitle: String?,
    val iconUri: String?,
    val isSeekable: Boolean,
    val duration: Long,
    val metadata: MusicMetadata?
)
