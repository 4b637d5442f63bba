package com.pelmelix.m2sdk.business.models

/**
 * What the TelephonyManager of one subscription reports about the network and the SIM.
 */
data class NetworkInfoSnapshot(
    val roaming: Boolean = false,
    val networkMcc: Int? = null,
    val networkMnc: Int? = null,
    val networkOperatorName: String? = null,
    val networkCountryIso: String? = null,
    val phoneType: String? = null,
    val simOperatorName: String? = null,
    val simCountryIso: String? = null,
    val simMcc: Int? = null,
    val simMnc: Int? = null,
    val resourcesMcc: Int? = null,
    val resourcesMnc: Int? = null
)
