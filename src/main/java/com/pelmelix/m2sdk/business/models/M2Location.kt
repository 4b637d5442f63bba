package com.pelmelix.m2sdk.business.models

data class M2Location(
    val time: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String?,
    val barometricPressure: Float? = null,
    val indoorOutdoorWeight: Float? = null,
    val permissions: String? = null
)
