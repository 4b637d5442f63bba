package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellLocation
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.pelmelix.m2sdk.business.models.NetworkInfoSnapshot

/**
 * The latest telephony readings of one subscription. The scores are the times (ms) at which the
 * cell infos and the signal strength arrived.
 */
internal class CollectionContext(private val context: Context, val subscriber: Int) {
    val simSlot = if (Build.VERSION.SDK_INT >= 29) SubscriptionManager.getSlotIndex(subscriber) else 0
    var cellInfos: List<CellInfo>? = null
    var cellInfoScore = 0L
    var signalStrength: SignalStrength? = null
    var signalScore = 0L
    var serviceState: ServiceState? = null
    /** A TelephonyDisplayInfo (API 30+). */
    var displayInfo: Any? = null
    var networkInfo = NetworkInfoSnapshot()
    private var cellLocationReading: CellLocation? = null
    private var cellLocationTime = 0L

    fun getCellLocation() = cellLocationReading

    fun getTimeStampTmp() = cellLocationTime

    fun setCellLocation(location: CellLocation) {
        cellLocationReading = location
        cellLocationTime = System.currentTimeMillis()
    }

    /** Takes a new network snapshot from this subscription's TelephonyManager. */
    fun refresh() {
        val tm = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
            .createForSubscriptionId(subscriber)
        val network = tm.networkOperator.orEmpty()
        val sim = tm.simOperator.orEmpty()
        val config = context.resources.configuration
        networkInfo = NetworkInfoSnapshot(
            tm.isNetworkRoaming, network.take(3).toIntOrNull(), network.drop(3).toIntOrNull(),
            tm.networkOperatorName, tm.networkCountryIso, PHONE_TYPES.getOrNull(tm.phoneType),
            tm.simOperatorName, tm.simCountryIso, sim.take(3).toIntOrNull(), sim.drop(3).toIntOrNull(),
            config.mcc, config.mnc
        )
    }

    fun subscriptionId() = subscriber.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }

    fun currentCellInfo() = cellInfos

    fun currentServiceState() = serviceState

    fun currentSignalStrength() = signalStrength

    /** Registered: the service state is in service. */
    fun hasNetworkInfo() = serviceState?.state == ServiceState.STATE_IN_SERVICE

    fun isValidPhoneType(phoneType: String?) = phoneType in PHONE_TYPES

    companion object {
        /** Names of TelephonyManager.PHONE_TYPE_NONE, _GSM, _CDMA and _SIP, by value. */
        val PHONE_TYPES = listOf("NONE", "GSM", "CDMA", "SIP")
    }
}
