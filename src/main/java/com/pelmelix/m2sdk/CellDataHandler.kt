package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellLocation
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.business.repositories.DeviceRepository
import com.pelmelix.m2sdk.business.repositories.LocationRepository
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.speed_test.SpeedTestManager

/**
 * Keeps the latest readings of each subscription and, after every update, runs the strategy of
 * this API level on them; a record it returns is stored. Readings are compared against the
 * context of the subscription's previous record, so only newer signals make a new record.
 */
class CellDataHandler(
    private val context: Context,
    private val mnsiRepository: MNSIRepository,
    noSignalMNSIRepository: NoSignalMNSIRepository,
    dataStore: DataStoreDefault,
    private val locationRepository: LocationRepository,
    dataSource: DataSourceAdapter,
    deviceRepository: DeviceRepository,
    speedTestManager: SpeedTestManager,
) {
    private val strategy = listOf(CellInfoStrategyLteMin26(context), GsmCellInfoStrategy(context))
        .firstOrNull { it.isNetworkTypeAllowed(Build.VERSION.SDK_INT) }
    private val contexts = HashMap<Int, CollectionContext>()
    private val previous = HashMap<Int, Pair<CollectionContext, MNSI>>()

    fun updateCellInfo(cellInfo: List<CellInfo>, subscriptionId: Int) = update(subscriptionId) {
        cellInfos = cellInfo
        cellInfoScore = System.currentTimeMillis()
    }

    fun updateSignalStrength(subscriptionId: Int, signalStrength: SignalStrength) = update(subscriptionId) {
        this.signalStrength = signalStrength
        signalScore = System.currentTimeMillis()
    }

    fun updateCellLocation(subscriptionId: Int, location: CellLocation) =
        update(subscriptionId) { setCellLocation(location) }

    fun updateDisplayInfo(subscriptionId: Int, displayInfo: TelephonyDisplayInfo) =
        update(subscriptionId) { this.displayInfo = displayInfo }

    fun updateServiceState(subscriptionId: Int, serviceState: ServiceState) =
        update(subscriptionId) { this.serviceState = serviceState }

    @Synchronized
    private fun update(subscriptionId: Int, reading: CollectionContext.() -> Unit) {
        val ctx = contexts.getOrPut(subscriptionId) { CollectionContext(context, subscriptionId) }.apply(reading)
        val (otherContext, previousMnsi) = previous[subscriptionId]
            ?: Pair(CollectionContext(context, subscriptionId), MNSI())
        val result = strategy?.chooseSignalPair(ctx, locationRepository.getLocation(), otherContext, previousMnsi)
            ?: return
        mnsiRepository.save(result.second)
        previous[subscriptionId] = Pair(CollectionContext(context, subscriptionId).also {
            it.cellInfoScore = ctx.cellInfoScore
            it.signalScore = ctx.signalScore
        }, result.second)
    }
}
