/*
 * Tests M2SDK.start and CellTelephonyListener with Robolectric. setUp runs coroutines unconfined,
 * clears rawMNSI, maps SUB to the default TelephonyManager on a GSM data network, and lists one
 * active subscription. feed() delivers service state, display info, cell infos, signal strength
 * and cell location to a listener. Tests then read SDKState.simRows and the number of rows in the
 * mnsi table. They cover the Koin container, a listener without permissions, and a registered
 * listener with permissions and a last known location.
 */
package com.pelmelix.m2sdk

import android.Manifest
import android.content.Context
import android.database.DatabaseUtils
import android.location.Location
import android.location.LocationManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import com.pelmelix.m2sdk.Cells.SUB
import com.pelmelix.m2sdk.business.repositories.ApiKeyRepository
import com.pelmelix.m2sdk.business.repositories.DeviceRepository
import com.pelmelix.m2sdk.business.repositories.LocationRepository
import com.pelmelix.m2sdk.business.repositories.MNSIRepository
import com.pelmelix.m2sdk.business.repositories.NDTRepository
import com.pelmelix.m2sdk.business.repositories.NoSignalMNSIRepository
import com.pelmelix.m2sdk.business.repositories.WifiRepository
import com.pelmelix.m2sdk.database.SDKDatabase
import com.pelmelix.m2sdk.database.daos.BadSignalsDao
import com.pelmelix.m2sdk.database.daos.MNSIDao
import com.pelmelix.m2sdk.database.daos.WifiDao
import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.features.badsignals.BadSignalsRepository
import com.pelmelix.m2sdk.speed_test.SpeedTestManager
import com.pelmelix.m2sdk.speed_test.legacy.ThroughputConfigUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class M2SDKTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var tm: TelephonyManager

    @Before
    fun setUp() {
        // Unconfined coroutines start at once in the calling thread, so work launched by the
        // listener runs inside feed() before the assertions.
        CoroutineLauncher.scope = CoroutineScope(Dispatchers.Unconfined)
        SDKState.instance.rawMNSI = null
        tm = Cells.telephony(app)
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_GSM)
        // One active subscription, id SUB in slot 0.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(SUB).setSimSlotIndex(0).buildSubscriptionInfo())
        )
    }

    private fun feed(listener: CellTelephonyListener) = listener.apply {
        onServiceStateChanged(Cells.serviceState(Cells.identity()))
        onDisplayInfoChanged(TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_GSM, 0))
        onCellInfoChanged(mutableListOf(Cells.cellInfo()))
        onSignalStrengthsChanged(Cells.signalStrength())
        onCellLocationChanged(GsmCellLocation())
    }

    /**
     * Counts rows in the mnsi table of the Koin-provided database, so M2SDK.start must run first.
     */
    private fun storedRecords() =
        DatabaseUtils.queryNumEntries(M2SDK.koin!!.get<SDKDatabase>().readableDatabase, "mnsi")

    @Test
    fun startBuildsTheContainerWithoutListeningWhenNotPermitted() {
        M2SDK.start(app)
        val koin = M2SDK.koin!!
        // These types resolve to the same instance on every get; the next list resolves to a new
        // instance each time.
        listOf(
            LocationRepository::class, DeviceRepository::class, MNSIRepository::class, ThroughputConfigUtil::class,
            SpeedTestManager::class, CellDataHandler::class, SDKDatabase::class, MNSIDao::class, WifiDao::class,
            DataSourceDao::class, BadSignalsDao::class, CellInfoSource::class, Context::class
        ).forEach { assertSame(it.simpleName, koin.get<Any>(it), koin.get<Any>(it)) }
        listOf(
            ApiKeyRepository::class, NDTRepository::class, BadSignalsRepository::class, NoSignalMNSIRepository::class,
            WifiRepository::class, CellDataRepository::class, DataSourceAdapter::class, DataStoreDefault::class,
            LocationDataSource::class
        ).forEach { assertNotSame(it.simpleName, koin.get<Any>(it), koin.get<Any>(it)) }
        assertFalse(koin.get<MNSIRepository>().testMode || koin.get<WifiRepository>().testMode)
        // Without READ_PHONE_STATE, start registers no telephony callback.
        assertNull(shadowOf(tm).lastTelephonyCallback)
    }

    @Test
    fun listenerWithoutPermissionWritesRowsAndHandsOver() {
        M2SDK.start(app)
        // The listener is built by hand because start did not register one.
        feed(CellTelephonyListener(M2SDK.koin!!.get(), SUB, app))
        val rows = SDKState.instance.simRows[SUB]!!
        assertTrue(rows[1].startsWith("<b>CellInfo=</b>CellInfoGsm"))
        assertTrue(rows[3].startsWith("<b>CellSignalStrength=</b>"))
        // Row 4 stays empty here, while with permissions it shows the network type.
        assertEquals("", rows[4])
        // the handler built a record of this subscription, useless without a location, so none is stored
        assertEquals(SUB, SDKState.instance.rawMNSI!!.subscriber)
        assertEquals(0L, storedRecords())
    }

    @Test
    fun startListensAndStoresRecordsWhenPermitted() {
        // These permissions let start register the listener, and the passive last known location
        // gives records a location.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.PASSIVE_PROVIDER,
            Location("gps").apply { latitude = 45.0; longitude = 9.0; accuracy = 5f; time = 1_700_000_000_000 }
        )
        shadowOf(tm).setCellLocation(GsmCellLocation()) // the shadow hands it to a new listener
        M2SDK.start(app)
        // start registered this callback, and the shadow kept it as lastTelephonyCallback.
        feed(shadowOf(tm).lastTelephonyCallback as CellTelephonyListener)
        // 16 is NETWORK_TYPE_GSM, set in setUp.
        assertEquals("<b>TelephonyManager.networkType=</b>16<br>sub=$SUB", SDKState.instance.simRows[SUB]!![4])
        // one record per new signal reading: the cell info's, then the signal strength's
        assertEquals(2L, storedRecords())
    }
}
