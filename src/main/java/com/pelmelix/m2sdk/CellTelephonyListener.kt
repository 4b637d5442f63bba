/*
 * Tracks telephony events for one subscription on Android S and later. It keeps a text snapshot of
 * the latest event of each kind in a shared seven-slot row list, and forwards the raw event to a
 * CellDataHandler. Each callback writes its own slot: location 0, cell info 1, service state 2,
 * signal strength 3 and display info 5. When PermissionChecker allows it, the callback also
 * refreshes slot 4 with the data network type. The whole list then goes to SDKState.instance.sim,
 * and the handler update is started through CoroutineLauncher.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellLocation
import android.telephony.ServiceState
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi

import com.pelmelix.m2sdk.external.SDKState

import java.util.ArrayList

@RequiresApi(Build.VERSION_CODES.S)
class CellTelephonyListener(
    private val dataHandler: CellDataHandler,
    private val subscriptionId: Int,
    private val context: Context
) : TelephonyCallback(), TelephonyCallback.CellInfoListener, TelephonyCallback.CellLocationListener,
    TelephonyCallback.ServiceStateListener, TelephonyCallback.SignalStrengthsListener,
    TelephonyCallback.DisplayInfoListener, CellEventSink {

    /**
     * Shared by all five callbacks. Each index belongs to one event kind, so a later event of the
     * same kind replaces the earlier text instead of adding to it.
     */
    private val rows = ArrayList<String>()

    // The row list is filled with seven blank entries on first use so any index can be set.
    private fun setRow(row: Int, value: String) {
        // Padding happens only while the list is empty, so after the first call the size stays at
        // 7. An index outside 0..6 would throw IndexOutOfBoundsException.
        if (rows.isEmpty()) {
            for (i in 0..6) {
                rows.add("")
            }
        }
        rows[row] = value
    }

    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
        setRow(3, "<b>CellSignalStrength=</b>$signalStrength")
        if (PermissionChecker.hasPermission(context)) {
            // createForSubscriptionId binds the manager to this listener's subscription, so the
            // reported network type belongs to the same SIM whose events arrive here.
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(subscriptionId)
            val networkType = telephonyManager.dataNetworkType
            setRow(4, "<b>TelephonyManager.networkType=</b>$networkType<br>sub=$subscriptionId")
        }
        // Slots not yet reported are still blank strings. For example, after only a signal event,
        // only rows 3 and possibly 4 hold text.
        SDKState.instance.sim(rows, context, subscriptionId)
        CoroutineLauncher.launch {
            // The handler gets the unmodified platform object. The row text is used only for the
            // snapshot.
            dataHandler.updateSignalStrength(subscriptionId, signalStrength)
        }
    }


    override fun onCellInfoChanged(cellInfo: MutableList<CellInfo>) {
        val cellInfoString = StringBuilder()
        // Entries are joined with no separator. An empty list leaves row 1 as just its label.
        for (info in cellInfo) {
            cellInfoString.append(info.toString())
        }
        setRow(1, "<b>CellInfo=</b>$cellInfoString")
        // Every callback refreshes row 4, so it shows the network type read at the most recent
        // event of any kind.
        if (PermissionChecker.hasPermission(context)) {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(subscriptionId)
            val networkType = telephonyManager.dataNetworkType
            setRow(4, "<b>TelephonyManager.networkType=</b>$networkType<br>sub=$subscriptionId")
        }
        SDKState.instance.sim(rows, context, subscriptionId)
        CoroutineLauncher.launch {
            dataHandler.updateCellInfo(cellInfo, subscriptionId)
        }
    }

    override fun onCellLocationChanged(location: CellLocation) {
        setRow(0, "<b>CellLocation=</b>$location")
        if (PermissionChecker.hasPermission(context)) {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(subscriptionId)
            val networkType = telephonyManager.dataNetworkType
            setRow(4, "<b>TelephonyManager.networkType=</b>$networkType<br>sub=$subscriptionId")
        }
        SDKState.instance.sim(rows, context, subscriptionId)
        CoroutineLauncher.launch {
            dataHandler.updateCellLocation(subscriptionId, location)
        }
    }

    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        setRow(5, "<b>TelephonyDisplayInfo=</b>$telephonyDisplayInfo")
        if (PermissionChecker.hasPermission(context)) {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(subscriptionId)
            val networkType = telephonyManager.dataNetworkType
            setRow(4, "<b>TelephonyManager.networkType=</b>$networkType<br>sub=$subscriptionId")
        }
        SDKState.instance.sim(rows, context, subscriptionId)
        CoroutineLauncher.launch {
            dataHandler.updateDisplayInfo(subscriptionId, telephonyDisplayInfo)
        }
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        // Without permission, row 4 keeps whatever an earlier callback wrote, or stays blank.
        setRow(2, "<b>ServiceState=</b>$serviceState")
        if (PermissionChecker.hasPermission(context)) {
            val telephonyManager = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).createForSubscriptionId(subscriptionId)
            val networkType = telephonyManager.dataNetworkType
            setRow(4, "<b>TelephonyManager.networkType=</b>$networkType<br>sub=$subscriptionId")
        }
        SDKState.instance.sim(rows, context, subscriptionId)
        CoroutineLauncher.launch {
            dataHandler.updateServiceState(subscriptionId, serviceState)
        }
    }
}
