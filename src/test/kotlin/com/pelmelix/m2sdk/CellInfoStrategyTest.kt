/*
 * Tests the GSM and LTE cell-info strategies that turn a CollectionContext into an MNSI record.
 * context() builds a GSM context from the Cells fixtures, in which the cell info scores 20 and the
 * signal strength scores 10. gsmRecord runs chooseSignalPair with an optional location, a fresh
 * previous context and an empty MNSI. chooseSignalPair can store its built record in
 * SDKState.rawMNSI even when it returns null. setUp therefore clears that field, and some tests
 * read it after a null result.
 */
package com.pelmelix.m2sdk

import android.telephony.CellIdentityGsm
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE
import android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_NR
import com.pelmelix.m2sdk.Cells.SUB
import com.pelmelix.m2sdk.business.models.DataCompleteness
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.external.SDKState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder

@RunWith(RobolectricTestRunner::class)
class CellInfoStrategyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gsm = GsmCellInfoStrategy(app)

    @Before
    fun setUp() {
        // Lets the strategies get a TelephonyManager for SUB.
        Cells.telephony(app)
        SDKState.instance.rawMNSI = null
    }

    /**
     * A null identity still yields a default cell info when cells are wanted, but the service
     * state then carries no cell.
     */
    private fun context(identity: CellIdentityGsm? = Cells.identity(), withCells: Boolean = true) =
        CollectionContext(app, SUB).apply {
            if (withCells) cellInfos = listOf(Cells.cellInfo(identity ?: Cells.identity()))
            cellInfoScore = 20
            signalStrength = Cells.signalStrength()
            signalScore = 10
            serviceState = Cells.serviceState(identity)
        }

    /**
     * The previous context is fresh, so it cannot make the new signal look old.
     */
    private fun gsmRecord(ctx: CollectionContext, withLocation: Boolean = true) =
        gsm.chooseSignalPair(ctx, if (withLocation) Cells.location else null, CollectionContext(app, SUB), MNSI())

    @Test
    fun gsmFullRecordIsStandardAndUsable() {
        val (canBeSaved, mnsi) = gsmRecord(context())!!
        assertEquals(2, canBeSaved)
        assertEquals(DataCompleteness.STANDARD, mnsi.completeness)
        assertTrue(gsm.isUsable(mnsi))
        // the cell info's signal is newer (score 20 > 10) and its score becomes the time stamp
        assertEquals(listOf(-75, 20L, 310, 260, "123456", 16), listOf(mnsi.dbm, mnsi.timeStamp, mnsi.networkMcc, mnsi.networkMnc, mnsi.cellIdentifier, mnsi.networkGlobalType))
        // The returned record is the same object the strategy stored in SDKState.
        assertSame(mnsi, SDKState.instance.rawMNSI)
    }

    @Test
    fun gsmUselessOrMissingRecords() {
        // Without a location nothing is returned, yet a USELESS record is still stored.
        assertNull(gsmRecord(context(), withLocation = false))
        assertEquals(DataCompleteness.USELESS, SDKState.instance.rawMNSI!!.completeness)
        SDKState.instance.rawMNSI = null
        // A missing MCC also gives a USELESS record.
        assertNull(gsmRecord(context(Cells.identity(mcc = null, mnc = "2"))))
        assertEquals(DataCompleteness.USELESS, SDKState.instance.rawMNSI!!.completeness)
        SDKState.instance.rawMNSI = null
        // With no cells and no registered cell, no record is even built.
        assertNull(gsmRecord(context(identity = null, withCells = false)))
        assertNull(SDKState.instance.rawMNSI)
    }

    @Test
    fun aRegisteredCellOfAnotherRadioGivesNoRecord() {
        val lteCell = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("26").setCi(777).build()
        // The registered cell is LTE while the context holds only GSM cell infos, so the GSM
        // strategy returns null.
        assertNull(gsmRecord(context().apply { serviceState = Cells.serviceState(lteCell, NETWORK_TYPE_LTE) }))
        val onGsm = CollectionContext(app, SUB).apply { serviceState = Cells.serviceState(Cells.identity()) }
        // The reverse case: the LTE strategy gets a GSM registration and no cell infos.
        assertNull(CellInfoStrategyLteMin26(app).chooseSignalPair(onGsm, Cells.location, CollectionContext(app, SUB), MNSI()))
    }

    @Test
    fun pickSignalRules() {
        val ci = Cells.signal(-70)
        val ss = Cells.signal(-80)
        val invalid = Cells.signal(Int.MAX_VALUE)
        val ctx = CollectionContext(app, SUB).apply { cellInfoScore = 20; signalScore = 10 }
        // The higher score wins: 20 > 10 picks the cell info, and its score comes back with it.
        assertEquals(Pair(20L, ci), gsm.pickSignal(ci, ss, ctx, null))
        // An RSSI of Int.MAX_VALUE counts as no reading, so the signal strength wins with its own
        // score.
        assertEquals(Pair(10L, ss), gsm.pickSignal(invalid, ss, ctx, null))
        // With no signal at all, the result is -1 and null.
        assertEquals(Pair(-1L, null), gsm.pickSignal(null, null, ctx, null))
        ctx.cellInfoScore = 10
        assertEquals(Pair(10L, ss), gsm.pickSignal(ci, ss, ctx, null)) // a tie goes to the signal strength
        val previous = CollectionContext(app, SUB).apply { signalScore = 10 }
        assertEquals(Pair(-1L, null), gsm.pickSignal(ci, ss, ctx, previous)) // not newer than the previous record
    }

    @Test
    fun fiveGAndCarrierAggregationFromDisplayInfo() {
        // Builds a record from a context holding only display info and returns its 5G and
        // carrier-aggregation flags.
        fun flags(type: Int, override: Int) = CollectionContext(app, SUB)
            .apply { displayInfo = TelephonyDisplayInfo(type, override) }
            .let { gsm.buildMnsi(it, 1, Cells.signal(-80)) }.let { Pair(it.is5GConnected, it.usingCarrierAggregation) }
        // NR_NSA sets both flags on an LTE network; LTE_CA sets carrier aggregation only.
        assertEquals(Pair(true, true), flags(NETWORK_TYPE_LTE, OVERRIDE_NETWORK_TYPE_NR_NSA))
        assertEquals(Pair(false, true), flags(NETWORK_TYPE_LTE, OVERRIDE_NETWORK_TYPE_LTE_CA))
        assertEquals(Pair(false, false), flags(NETWORK_TYPE_LTE, OVERRIDE_NETWORK_TYPE_NONE))
        // An NR network type alone marks 5G without carrier aggregation.
        assertEquals(Pair(true, false), flags(NETWORK_TYPE_NR, OVERRIDE_NETWORK_TYPE_NONE))
    }

    @Test
    fun lteStrategyAllowsApi28AndBuildsAFullRecord() {
        val lte = CellInfoStrategyLteMin26(app)
        // Only the LTE strategy accepts 28, and it rejects 29.
        assertTrue(lte.isNetworkTypeAllowed(28) && !lte.isNetworkTypeAllowed(29) && !gsm.isNetworkTypeAllowed(28))
        val identity = CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("26").setCi(777).setPci(5)
            .setTac(9).setEarfcn(100).setBandwidth(5000).build()
        val signal = CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-100).setRsrq(-10)
            .setRssnr(5).setCqi(5).setTimingAdvance(10).build()
        val ctx = CollectionContext(app, SUB).apply {
            cellInfos = listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(identity).setCellSignalStrength(signal).build())
            cellInfoScore = 20
            serviceState = Cells.serviceState(identity, NETWORK_TYPE_LTE)
        }
        val (_, mnsi) = lte.chooseSignalPair(ctx, Cells.location, CollectionContext(app, SUB), MNSI())!!
        assertEquals(DataCompleteness.STANDARD, mnsi.completeness)
        // The values come from the builders above; 13 is TelephonyManager.NETWORK_TYPE_LTE.
        assertEquals(listOf(777, -100, 310, 26, 13), listOf(mnsi.lteCi, mnsi.lteRsrp, mnsi.networkMcc, mnsi.networkMnc, mnsi.networkGlobalType))
    }
}
