package com.pelmelix.m2sdk

import com.pelmelix.m2sdk.business.models.MNSI

internal object LocationMatcher {
    /** Both records carry the same location reading. */
    fun matches(a: MNSI, b: MNSI) =
        a.latitude == b.latitude && a.longitude == b.longitude && a.locationTimeStamp == b.locationTimeStamp
}
