package com.pelmelix.m2sdk

import android.telephony.CellInfo
import android.telephony.ServiceState

internal object TelephonyUtils {
    fun getCellInfoOfType(cellInfos: List<CellInfo>?, type: RadioNetworkType) =
        CellInfoUtils.findCellInfo(cellInfos, type)

    /** TelephonyManager.NETWORK_TYPE_* of the data registration. */
    fun getDataNetworkType(serviceState: ServiceState) = serviceState.dataNetworkType

    fun getVoiceNetworkType(serviceState: ServiceState) = serviceState.voiceNetworkType
}
