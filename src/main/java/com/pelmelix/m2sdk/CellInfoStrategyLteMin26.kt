/*
 * Builds an LTE signal record for one subscription from the current cell info, service state and
 * signal strength, and judges whether it holds enough data. chooseSignalPair refreshes the
 * collection context and takes the serving LTE identity from it. It picks a signal strength
 * through pickSignal and copies both into the MNSI that buildMnsi returns. It then applies
 * location and completeness, stores the result in SDKState and returns a save code. enrichState
 * marks a record unusable when hasFullData fails. enrichMnsi layers operator, roaming, phone type
 * and MCC/MNC onto a record from three sources, and later sources overwrite earlier ones.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.CellIdentityLte
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthLte
import android.telephony.ServiceState
import android.telephony.SignalStrength

import com.pelmelix.m2sdk.business.models.M2Location
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.business.models.NetworkInfoSnapshot
import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.logger.M2SDKLogger

internal class CellInfoStrategyLteMin26(context: Context) :
    BaseCellInfoStrategy<CellSignalStrengthLte, CellIdentityLte, Any>(context) {

    override fun getRadioType(): RadioNetworkType = RadioNetworkType.LTE

    // Applies to SDK levels 26 to 28
    override fun isNetworkTypeAllowed(networkType: Int): Boolean =
        networkType in Build.VERSION_CODES.O..<Build.VERSION_CODES.Q

    /**
     * RSRP, RSRQ, dBm and CI must pass VALIDATE_ALL, RSSNR must pass isValidInteger with both
     * flags false, and dBm must also be non-null and strictly negative, so an lteDbm of 0 fails
     * even when every other field passes.
     */
    override fun hasFullData(mnsi: MNSI): Boolean =
        isValidWithFlags(mnsi.lteRsrp, VALIDATE_ALL) &&
                isValidWithFlags(mnsi.lteRsrq, VALIDATE_ALL) &&
                isValidInteger(mnsi.lteRssnr, false, false) &&
                isValidWithFlags(mnsi.lteDbm, VALIDATE_ALL) &&
                mnsi.lteDbm != null &&
                mnsi.lteDbm!! < 0 &&
                isValidWithFlags(mnsi.lteCi, VALIDATE_ALL)

    /**
     * Returns null when there is no subscription id, no LTE identity, no chosen signal strength,
     * or the built record is not usable; otherwise returns the record with 1 when its location
     * matches the passed mnsi, or 2 when it does not.
     */
    override fun chooseSignalPair(
        collectionContext: CollectionContext,
        location: M2Location?,
        otherContext: CollectionContext,
        mnsi: MNSI
    ): Pair<Int, MNSI>? {
        // The context is refreshed before any of its current accessors are read below.
        collectionContext.refresh()
        val logger = M2SDKLogger.getLogger("MNSI")
        logger.d("MNSI_BUILDER", "CellInfoStrategyLteMin26 ")

        // All of the work runs only when a subscription id exists; without one the method falls
        // through to return null.
        collectionContext.subscriptionId()?.let {
            val cellInfo: CellInfo? =
                CellInfoUtils.findCellInfo(collectionContext.currentCellInfo(), RadioNetworkType.LTE)
            val serviceState: ServiceState? = collectionContext.currentServiceState()
            // On API 30 and above with a service state, lct comes from registration info;
            // otherwise it comes from cell info and is then checked against the service state.
            val lct: CellIdentityLte?
            if (serviceState != null && Build.VERSION.SDK_INT >= 30) {
                // Take the identity of the first registered network that reports one; none when that is not an LTE cell
                val registrationInfo = serviceState.networkRegistrationInfoList
                    .firstOrNull { it.isRegistered && it.cellIdentity != null }
                lct = registrationInfo?.cellIdentity as? CellIdentityLte
            } else {
                // Picks the identity by the concrete CellInfo type. The NR and TD-SCDMA branches
                // are tried only on API 29 and above, where those classes exist.
                val identity: CellIdentityLte? = when {
                    cellInfo == null -> null
                    cellInfo is CellInfoCdma -> cellInfo.cellIdentity as CellIdentityLte
                    cellInfo is CellInfoGsm -> cellInfo.cellIdentity as CellIdentityLte
                    cellInfo is CellInfoLte -> cellInfo.cellIdentity
                    Build.VERSION.SDK_INT >= 29 && cellInfo is CellInfoNr ->
                        cellInfo.cellIdentity as CellIdentityLte
                    Build.VERSION.SDK_INT >= 29 && cellInfo is CellInfoTdscdma ->
                        cellInfo.cellIdentity as CellIdentityLte
                    cellInfo is CellInfoWcdma -> cellInfo.cellIdentity as CellIdentityLte
                    else -> null
                }
                // The identity is dropped when matchesServiceState rejects its class's simple
                // name, for example "CellIdentityLte", for the current service state.
                lct = if (identity != null &&
                    !CellInfoUtils.matchesServiceState(serviceState, identity.javaClass.simpleName)
                ) null else identity
            }

            val cellInfoList = collectionContext.currentCellInfo()
            // cs stays null when the cell info list is null or empty.
            val cs: CellSignalStrengthLte? = if (!cellInfoList.isNullOrEmpty()) {
                val signalCellInfo: CellInfo? =
                    CellInfoUtils.findCellInfo(collectionContext.currentCellInfo(), RadioNetworkType.LTE)
                var strength: CellSignalStrengthLte? = when {
                    signalCellInfo is CellInfoCdma ->
                        signalCellInfo.cellSignalStrength as CellSignalStrengthLte
                    signalCellInfo is CellInfoGsm ->
                        signalCellInfo.cellSignalStrength as CellSignalStrengthLte
                    signalCellInfo is CellInfoLte -> signalCellInfo.cellSignalStrength
                    Build.VERSION.SDK_INT >= 29 && signalCellInfo is CellInfoNr ->
                        signalCellInfo.cellSignalStrength as CellSignalStrengthLte
                    Build.VERSION.SDK_INT >= 29 && signalCellInfo is CellInfoTdscdma ->
                        signalCellInfo.cellSignalStrength as CellSignalStrengthLte
                    signalCellInfo is CellInfoWcdma ->
                        signalCellInfo.cellSignalStrength as CellSignalStrengthLte
                    else -> null
                }
                // On API 30 and above, a strength read from cell info is discarded when that
                // cell's CI does not match lct, so the signal and the identity refer to the same
                // cell.
                if (Build.VERSION.SDK_INT >= 30 && strength != null &&
                    !CellInfoUtils.isCellInfoCiMatch(signalCellInfo, lct)
                ) {
                    CellInfoUtils.getLogger().d(
                        "MNSI_BUILDER",
                        "NetworkUtils getSignalStrength isCellInfoCiMatch NO MATCH cannot use CellInfo for SignalStrength"
                    )
                    strength = null
                }
                strength
            } else {
                null
            }

            // getCellSignalStrengths exists from API 29, so the first LTE entry there is offered
            // as a second candidate only on those levels.
            val lteFromSignalStrength: CellSignalStrengthLte? = if (Build.VERSION.SDK_INT >= 29) {
                val signalStrength: SignalStrength? = collectionContext.currentSignalStrength()
                signalStrength?.cellSignalStrengths
                    ?.firstOrNull { it is CellSignalStrengthLte } as CellSignalStrengthLte?
            } else {
                null
            }

            // The second element is the chosen signal strength. The first is passed to buildMnsi as
            // its timestamp.
            val ssAndSource = pickSignal(cs, lteFromSignalStrength, collectionContext, otherContext)

            // A record is built only when both the identity and the chosen strength are present.
            if (lct != null && ssAndSource.second != null) {
                val rawMnsi = buildMnsi(
                    collectionContext,
                    ssAndSource.first,
                    ssAndSource.second as CellSignalStrength
                )
                val lteSS = ssAndSource.second as CellSignalStrengthLte
                rawMnsi.lteAsu = lteSS.asuLevel
                rawMnsi.asu = rawMnsi.lteAsu
                rawMnsi.rsrp = rawMnsi.lteRsrp
                rawMnsi.rsrq = rawMnsi.lteRsrq
                rawMnsi.level = lteSS.level
                rawMnsi.lteRssnr = lteSS.rssnr
                rawMnsi.lteCqi = lteSS.cqi
                rawMnsi.lteRsrp = lteSS.rsrp
                rawMnsi.lteRsrq = lteSS.rsrq
                rawMnsi.dbm = lteSS.dbm
                rawMnsi.lteDbm = lteSS.dbm
                rawMnsi.lteSignalStrength = lteSS.dbm
                val timingAdvance = lteSS.timingAdvance

                // Timing advance is kept only when it lies in 0 to 1828; any other reading is
                // stored as null.
                rawMnsi.lteTimingAdvance =
                    if (timingAdvance in 0..<1829) lteSS.timingAdvance else null
                rawMnsi.celltowerInfoTimestamp = CellInfoUtils.getCellTowerInfoTimestamp(collectionContext)
                rawMnsi.lteBand = CellInfoUtils.getLteBand(lct)
                rawMnsi.lteEarfcn = lct.earfcn

                rawMnsi.lteCi = lct.ci
                rawMnsi.ltePci = lct.pci
                rawMnsi.lteTac = lct.tac
                // cid and lac mirror the LTE CI and TAC in the generic fields.
                rawMnsi.cid = lct.ci
                rawMnsi.lac = lct.tac
                rawMnsi.lteBandwidth = CellInfoUtils.getLteBandwidth(lct)
                rawMnsi.cellIdentifier = rawMnsi.lteCi.toString()

                // On Samsung devices, use the readings divided by -10 when they fall in the dBm range
                val cleanDataMismatch = lteSS.dbm/-10
                if (Build.MANUFACTURER == "samsung" && (cleanDataMismatch in -140..-40)) {
                    rawMnsi.lteDbm = cleanDataMismatch
                    rawMnsi.lteRsrp = cleanDataMismatch
                    rawMnsi.lteRsrq = lteSS.rsrq/-10
                    rawMnsi.lteRssnr = lteSS.rssnr
                    rawMnsi.lteSignalStrength = rawMnsi.lteDbm
                    rawMnsi.rsrp = rawMnsi.lteRsrp
                    rawMnsi.rsrq = rawMnsi.lteRsrq
                    rawMnsi.dbm = rawMnsi.lteDbm
                }

                // Location is applied before completeness is classified, so the classification
                // sees the location fields.
                val populatedMNSI = classifyCompleteness(applyLocation(rawMnsi, location))

                // The built record is stored in SDKState before the usability check, so unusable
                // records are stored too.
                SDKState.instance.rawMNSI = populatedMNSI
                logger.d("MNSI_BUILDER", "CellInfoStrategyLteMin26 has CI and SS")

                logger.d("MNSI_BUILDER", "CellInfoStrategyLteMin26 $populatedMNSI")

                if (isUsable(populatedMNSI)) {
                    // 1 when hasLocationMatch finds the new record's location matches the passed
                    // mnsi, otherwise 2.
                    val canBeSaved = if (hasLocationMatch(populatedMNSI, mnsi)) {
                        1
                    } else {
                        2
                    }
                    logger.d("MNSI_BUILDER", "CellInfoStrategyLteMin26 HAS_MIN_VALUES canBeSaved= $canBeSaved")
                    return Pair(canBeSaved, populatedMNSI)
                }
            }

        }
        return null
    }

    /**
     * The same state object is mutated and returned: "RF_LTE" is appended to missingDataList and
     * canBeUsed is set to false whenever hasFullData fails.
     */
    override fun enrichState(state: ResultState, mnsi: MNSI): ResultState {
        if (!hasFullData(mnsi)) {
            state.missingDataList.add("RF_LTE")
            state.canBeUsed = false
        }
        return state
    }

    /**
     * Roaming, operator name and MCC/MNC are first copied from the network snapshot. Service state
     * then overrides roaming and, with permission, the operator name. Valid MCC/MNC from the LTE
     * cell info finally override the snapshot's values.
     */
    override fun enrichMnsi(mnsi: MNSI, collectionContext: CollectionContext): MNSI {
        if (collectionContext.hasNetworkInfo()) {
            val snapshot: NetworkInfoSnapshot? = collectionContext.networkInfo
            if (snapshot != null) {
                mnsi.roaming = snapshot.roaming
                mnsi.networkMcc = snapshot.networkMcc
                mnsi.networkMnc = snapshot.networkMnc
                mnsi.networkOperatorName = snapshot.networkOperatorName
                mnsi.networkCountryIso = snapshot.networkCountryIso
            }
        }
        val snapshot: NetworkInfoSnapshot? = collectionContext.networkInfo
        // Phone type is copied only when the context accepts it as valid, even if the earlier
        // hasNetworkInfo check failed.
        if (snapshot != null && collectionContext.isValidPhoneType(snapshot.phoneType)) {
            mnsi.phoneType = snapshot.phoneType
        }
        val serviceState: ServiceState? = collectionContext.serviceState
        if (serviceState != null) {
            mnsi.roaming = serviceState.roaming
            // If checkCallingOrSelfPermission throws a RuntimeException, the result comes from
            // PermissionUtils.checkPermission instead.
            val permissionResult = try {
                context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")
            } catch (e: RuntimeException) {
                PermissionUtils.checkPermission(
                    context.packageManager, "context.packageManager", context,
                    "android.permission.ACCESS_FINE_LOCATION"
                )
            }
            // The operator name is only read with fine location permission granted
            if (permissionResult == 0) {
                mnsi.networkOperatorName = serviceState.operatorAlphaLong
            }
        }
        val mccMnc = CellInfoUtils.getMccMnc(
            CellInfoUtils.findCellInfo(collectionContext.cellInfos, RadioNetworkType.LTE)
        )
        // Both parts are parsed to Int only after isValidMccMnc accepts the pair; otherwise the
        // earlier snapshot values stay.
        if (CellInfoUtils.isValidMccMnc(mccMnc)) {
            mnsi.networkMcc = (mccMnc.first as String).toInt()
            mnsi.networkMnc = (mccMnc.second as String).toInt()
        }
        return mnsi
    }
}
