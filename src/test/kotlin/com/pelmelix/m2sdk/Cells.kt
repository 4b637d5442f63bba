/*
 * Provides the telephony fixtures that the m2sdk tests share. It defines one subscription id and a
 * fixed location. It also has builders for a GSM identity with optional MCC and MNC, GSM signals
 * by RSSI, a registered cell info, a signal strength, and a service state registered on a given
 * cell. All of these go through Robolectric builders.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.telephony.AccessNetworkConstants
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.pelmelix.m2sdk.business.models.M2Location
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityGsmBuilder
import org.robolectric.shadows.CellInfoGsmBuilder
import org.robolectric.shadows.CellSignalStrengthGsmBuilder
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder
import org.robolectric.shadows.ServiceStateBuilder
import org.robolectric.shadows.SignalStrengthBuilder

/** GSM readings of one subscription as the framework delivers them (API 30+). */
object Cells {
    /**
     * Subscription id used by every CollectionContext and as the key of SDKState.simRows.
     */
    const val SUB = 1
    /**
     * Same time, coordinates, accuracy and provider as the last known location that M2SDKTest
     * installs.
     */
    val location = M2Location(1_700_000_000_000, 45.0, 9.0, 5f, "gps")

    /**
     * mcc and mnc can be null, which lets tests build an identity that lacks them.
     */
    fun identity(mcc: String? = "310", mnc: String? = "260") = CellIdentityGsmBuilder.newBuilder()
        .setCid(1234).setLac(56).setArfcn(10).setBsic(3).setMcc(mcc).setMnc(mnc).build()

    fun signal(rssi: Int) = CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(0).build()

    /**
     * The cell info always carries RSSI -75, while signalStrength() carries -90, so tests can tell
     * which reading a record took.
     */
    fun cellInfo(identity: CellIdentityGsm = identity()) = CellInfoGsmBuilder.newBuilder().setRegistered(true)
        .setCellIdentity(identity).setCellSignalStrength(signal(-75)).build()

    fun signalStrength() = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(signal(-90))).build()

    /** In service, data registered on that network type (GSM unless told) with that cell. */
    fun serviceState(identity: CellIdentity?, type: Int = TelephonyManager.NETWORK_TYPE_GSM): ServiceState = ServiceStateBuilder.newBuilder()
        .setVoiceRegState(ServiceState.STATE_IN_SERVICE).setDataRegState(ServiceState.STATE_IN_SERVICE)
        .setNetworkRegistrationInfoList(
            listOf(
                NetworkRegistrationInfoTestBuilder.newBuilder().setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                    .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                    .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                    .setAccessNetworkTechnology(type).setCellIdentity(identity).build()
            )
        ).build()

    /** Lets createForSubscriptionId(SUB) answer with the default TelephonyManager. */
    fun telephony(context: Context): TelephonyManager = context.getSystemService(TelephonyManager::class.java)
        .also { shadowOf(it).setTelephonyManagerForSubscriptionId(SUB, it) }
}
