/*
 * What is shown for a playable: id, title, subtitle and icon, each nullable.
 */
package com.garlano.ituner.media.service2.session.mapping

data class MediaServiceDisplayPlayable(
    val mediaID: MediaServiceMediaId?,
    val title: String?,
    val subtitle: String?,
    val iconUrl: String?
)
