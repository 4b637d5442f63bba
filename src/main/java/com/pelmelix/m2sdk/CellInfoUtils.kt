package com.pelmelix.m2sdk

import android.os.Build
import android.telephony.CellIdentity
import android.telephony.CellIdentityLte
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.ServiceState
import com.pelmelix.m2sdk.logger.M2SDKLogger

internal object CellInfoUtils {
    // Radio (suffix of the CellIdentity class name) of each TelephonyManager.NETWORK_TYPE_*
    private val RADIOS = mapOf(
        1 to "Gsm", 2 to "Gsm", 16 to "Gsm", 13 to "Lte", 19 to "Lte", 20 to "Nr", 17 to "Tdscdma",
        3 to "Wcdma", 8 to "Wcdma", 9 to "Wcdma", 10 to "Wcdma", 15 to "Wcdma",
        4 to "Cdma", 5 to "Cdma", 6 to "Cdma", 7 to "Cdma", 12 to "Cdma", 14 to "Cdma"
    )
    private val MCC = Regex("\\d{3}")
    private val MNC = Regex("\\d{2,3}")

    fun getLogger() = M2SDKLogger.getLogger("CellInfoUtils")

    /** The registered cell of that radio, else the first cell of it. */
    fun findCellInfo(cellInfos: List<CellInfo>?, type: RadioNetworkType): CellInfo? {
        val ofType = cellInfos.orEmpty().filter { it.javaClass.simpleName.equals("CellInfo${type.name}", true) }
        return ofType.firstOrNull { it.isRegistered } ?: ofType.firstOrNull()
    }

    /** False only when the data network of the service state is of another radio than the identity class. */
    fun matchesServiceState(serviceState: ServiceState?, identityClassName: String) = serviceState == null ||
            RADIOS[TelephonyUtils.getDataNetworkType(serviceState)]?.let { identityClassName == "CellIdentity$it" } ?: true

    /** API 30+: the cell info describes that identity. */
    fun isCellInfoCiMatch(cellInfo: CellInfo?, identity: CellIdentity?) = cellInfo?.cellIdentity == identity

    /** When the cell infos arrived. */
    fun getCellTowerInfoTimestamp(ctx: CollectionContext) = ctx.cellInfoScore

    fun getLteBand(identity: CellIdentityLte) =
        if (Build.VERSION.SDK_INT >= 30) identity.bands.firstOrNull() else null

    fun getLteBandwidth(identity: CellIdentityLte) = identity.bandwidth

    /** MCC and MNC of the registered operator ("310260" gives "310" and "260"). */
    fun getMccMnc(serviceState: ServiceState?): Pair<String?, String?> =
        serviceState?.operatorNumeric.let { Pair(it?.take(3), it?.drop(3)) }

    fun getMccMnc(cellInfo: CellInfo?): Pair<String?, String?> = when (cellInfo) {
        is CellInfoGsm -> Pair(cellInfo.cellIdentity.mccString, cellInfo.cellIdentity.mncString)
        is CellInfoLte -> Pair(cellInfo.cellIdentity.mccString, cellInfo.cellIdentity.mncString)
        else -> Pair(null, null)
    }

    fun isValidMccMnc(mccMnc: Pair<String?, String?>?) = mccMnc != null &&
            mccMnc.first.orEmpty().matches(MCC) && mccMnc.second.orEmpty().matches(MNC)
}
