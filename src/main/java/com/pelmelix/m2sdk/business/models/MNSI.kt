package com.pelmelix.m2sdk.business.models

import com.pelmelix.m2sdk.BaseCellInfoStrategy.Companion.IGNORED

/**
 * One signal record. The location fields start at the sentinel of a missing reading (IGNORED), so a
 * record that gets no location classifies USELESS.
 */
class MNSI {
    var id: Long = 0
    var timeStamp: Long = 0
    var timeZoneOffset: Int = 0
    var timeZone: String? = null
    var simSlot: Int = -1
    var subscriber: Int = -1
    var dataDefaultSim: Int = 0
    var phoneType: String? = null
    var roaming: Boolean = false
    var networkMcc: Int? = null
    var networkMnc: Int? = null
    var networkOperatorName: String? = null
    var networkCountryIso: String? = null
    var simOperatorName: String? = null
    var simCountryIso: String? = null
    var simMcc: Int? = null
    var simMnc: Int? = null
    var resourcesMcc: Int? = null
    var resourcesMnc: Int? = null
    var dataNetworkType: Int = 0
    var voiceNetworkType: Int = 0
    var networkGlobalType: Int = 0
    var overrideNetworkType: Int? = null
    var usingCarrierAggregation: Boolean? = null
    var is5GConnected: Boolean? = null
    var asu: Int? = null
    var level: Int? = null
    var dbm: Int? = null
    var cid: Int? = null
    var lac: Int? = null
    var cellIdentifier: String? = null
    var celltowerInfoTimestamp: Long? = null
    var gsmDbm: Int? = null
    var gsmAsu: Int? = null
    var gsmBitError: Int? = null
    var gsmArfcn: Int? = null
    var gsmBsic: Int? = null
    var lteAsu: Int? = null
    var lteRsrp: Int? = null
    var lteRsrq: Int? = null
    var lteRssnr: Int? = null
    var lteCqi: Int? = null
    var lteDbm: Int? = null
    var lteSignalStrength: Int? = null
    var lteTimingAdvance: Int? = null
    var lteBand: Int? = null
    var lteEarfcn: Int? = null
    var lteCi: Int? = null
    var ltePci: Int? = null
    var lteTac: Int? = null
    var lteBandwidth: Int? = null
    var rsrp: Int? = null
    var rsrq: Int? = null
    var gpsAvailable: Boolean = false
    var locationTimeStamp: Long? = IGNORED.toLong()
    var latitude: Double? = IGNORED.toDouble()
    var longitude: Double? = IGNORED.toDouble()
    var accuracy: Float? = IGNORED.toFloat()
    var barometric: Float? = null
    var locationProvider: String? = null
    var indoorOutdoorWeight: Float? = null
    var permissions: String? = null
    var completeness: DataCompleteness = DataCompleteness.USELESS

    val isAtLeastBasic: Boolean get() = completeness != DataCompleteness.USELESS
    val isStandardCompleteness: Boolean get() = completeness == DataCompleteness.STANDARD
}
