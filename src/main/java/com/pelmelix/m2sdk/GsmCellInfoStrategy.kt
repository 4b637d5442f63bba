/*
 * Builds a GSM radio measurement record (MNSI) for API 29 and above from a CollectionContext, and
 * judges whether that record is complete. chooseSignalPair reads the cell identity from the
 * service state or from cell info, and reads signal strength from both cell info and
 * SignalStrength. It lets pickSignal choose between the two strengths, then fills, locates and
 * classifies the record, publishes it to SDKState and returns it with a save code. enrichState
 * uses hasFullData to flag incomplete records. enrichMnsi adds roaming, operator and MCC/MNC data,
 * preferring the service state over cell info.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.os.Build
import android.telephony.CellIdentityGsm
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthGsm
import android.telephony.gsm.GsmCellLocation
import com.pelmelix.m2sdk.business.models.M2Location
import com.pelmelix.m2sdk.business.models.MNSI
import com.pelmelix.m2sdk.external.SDKState
import com.pelmelix.m2sdk.logger.M2SDKLogger

/**
 * Cell info strategy for GSM cells, used on API 29 and above.
 */
internal class GsmCellInfoStrategy(
    context: Context,
) : BaseCellInfoStrategy<CellSignalStrengthGsm, CellIdentityGsm, Any>(context) {

    override fun getRadioType(): RadioNetworkType = RadioNetworkType.GSM

    /**
     * The strategy applies only when the API level is 29 or higher; for example, 28 gives false
     * and 29 gives true.
     */
    override fun isNetworkTypeAllowed(apiLevel: Int): Boolean = apiLevel >= 29

    override fun hasFullData(mnsi: MNSI): Boolean {
        // A null dBm becomes 0 here, so it fails the negative check; at least one of dbm or gsmDbm
        // must be present, valid and below zero.
        val hasLevel = (isValidWithFlags(mnsi.dbm, VALIDATE_ALL) && (mnsi.dbm ?: 0) < 0) ||
                (isValidWithFlags(mnsi.gsmDbm, VALIDATE_ALL) && (mnsi.gsmDbm ?: 0) < 0)
        val hasStrength = isValidWithFlags(mnsi.asu, VALIDATE_ALL) ||
                isValidWithFlags(mnsi.gsmAsu, VALIDATE_ALL)
        val hasValidity = isValidWithFlags(mnsi.level, VALIDATE_ALL)
        // Besides the flag check, the cell id must be non-null and must not be -1.
        val hasCid = isValidWithFlags(mnsi.cid, VALIDATE_ALL) && mnsi.cid != null && mnsi.cid != -1
        // All four groups must hold for the record to count as full; enrichState relies on this
        // result.
        return hasLevel && hasStrength && hasValidity && hasCid
    }

    override fun chooseSignalPair(
        cc: CollectionContext,
        location: M2Location?,
        scanCc: CollectionContext,
        result: MNSI,
    ): Pair<Int, MNSI>? {
        // Runs before any of cc's current* reads below.
        cc.refresh()
        val logger = M2SDKLogger.getLogger("MNSI")
        logger.d("MNSI_BUILDER", "CellInfoStrategyGsmMin29 ")
        // Without a subscription id, no sample is built and the caller gets null.
        cc.subscriptionId() ?: return null
        var sample: Pair<Int, MNSI>? = null

        val cellInfo = CellInfoUtils.findCellInfo(cc.currentCellInfo(), RadioNetworkType.GSM)
        val serviceState = cc.currentServiceState()
        // On API 30+ with a service state, the identity comes from registration info. Otherwise it
        // comes from cell info and is dropped when matchesServiceState rejects its simple class
        // name.
        val ciLegacyGsm: CellIdentityGsm? = if (serviceState != null && Build.VERSION.SDK_INT >= 30) {
            // Identity of the first registered network that reports one; none when that is not a GSM cell
            serviceState.networkRegistrationInfoList
                .firstOrNull { it.isRegistered && it.cellIdentity != null }
                ?.cellIdentity as? CellIdentityGsm
        } else {
            val identity: CellIdentityGsm? = when {
                cellInfo == null -> null
                cellInfo is CellInfoCdma -> cellInfo.cellIdentity as CellIdentityGsm
                cellInfo is CellInfoGsm -> cellInfo.cellIdentity
                cellInfo is CellInfoLte -> cellInfo.cellIdentity as CellIdentityGsm
                Build.VERSION.SDK_INT >= 29 && cellInfo is CellInfoNr -> cellInfo.cellIdentity as CellIdentityGsm
                Build.VERSION.SDK_INT >= 29 && cellInfo is CellInfoTdscdma -> cellInfo.cellIdentity as CellIdentityGsm
                cellInfo is CellInfoWcdma -> cellInfo.cellIdentity as CellIdentityGsm
                else -> null
            }
            if (identity != null && !CellInfoUtils.matchesServiceState(serviceState, identity.javaClass.simpleName)) {
                null
            } else {
                identity
            }
        }

        val cellInfos = cc.currentCellInfo()
        // A null or empty cell info list leaves this cell-info strength null.
        val ssLegacyGsm: CellSignalStrengthGsm? = if (cellInfos != null && cellInfos.isNotEmpty()) {
            val strengthInfo = CellInfoUtils.findCellInfo(cc.currentCellInfo(), RadioNetworkType.GSM)
            val strength: CellSignalStrengthGsm? = when {
                strengthInfo is CellInfoCdma -> strengthInfo.cellSignalStrength as CellSignalStrengthGsm
                strengthInfo is CellInfoGsm -> strengthInfo.cellSignalStrength
                strengthInfo is CellInfoLte -> strengthInfo.cellSignalStrength as CellSignalStrengthGsm
                Build.VERSION.SDK_INT >= 29 && strengthInfo is CellInfoNr ->
                    strengthInfo.cellSignalStrength as CellSignalStrengthGsm
                Build.VERSION.SDK_INT >= 29 && strengthInfo is CellInfoTdscdma ->
                    strengthInfo.cellSignalStrength as CellSignalStrengthGsm
                strengthInfo is CellInfoWcdma -> strengthInfo.cellSignalStrength as CellSignalStrengthGsm
                else -> null
            }
            // On API 30+, the cell-info strength is discarded when isCellInfoCiMatch fails against
            // the identity chosen above, so strength and identity come from the same cell.
            if (Build.VERSION.SDK_INT >= 30 && strength != null &&
                !CellInfoUtils.isCellInfoCiMatch(strengthInfo, ciLegacyGsm)
            ) {
                CellInfoUtils.getLogger().d(
                    "MNSI_BUILDER",
                    "NetworkUtils getSignalStrength isCellInfoCiMatch NO MATCH cannot use CellInfo for SignalStrength",
                )
                null
            } else {
                strength
            }
        } else {
            null
        }

        // A second candidate: the first GSM entry of the platform SignalStrength. It is available
        // only from API 29.
        val ssGsm: CellSignalStrengthGsm? = if (Build.VERSION.SDK_INT >= 29) {
            cc.currentSignalStrength()?.cellSignalStrengths
                ?.firstOrNull { it is CellSignalStrengthGsm } as CellSignalStrengthGsm?
        } else {
            null
        }

        // pickSignal chooses between the two candidates. The first element of its result goes to
        // buildMnsi, and the second is the strength used below.
        val selected = pickSignal(ssLegacyGsm, ssGsm, cc, scanCc)
        // A sample is built only when both an identity and a selected strength exist; otherwise
        // the method returns null.
        if (ciLegacyGsm != null && selected.second != null) {
            // Order matters: the base record is built first, then GSM fields are filled, then the
            // location is applied, and the completeness classification runs last, on the finished
            // record.
            val mnsi = classifyCompleteness(
                applyLocation(
                    fillField(
                        buildMnsi(cc, selected.first, selected.second as CellSignalStrength),
                        selected.second as CellSignalStrengthGsm,
                        ciLegacyGsm,
                        cc,
                    ),
                    location,
                ),
            )

            // The raw record is published before the usability check, so SDKState also receives
            // records that are then not returned.
            SDKState.instance.rawMNSI = mnsi
            logger.d("MNSI_BUILDER", "CellInfoStrategyGsmMin29 has CI and SS")
            logger.d("MNSI_BUILDER", "CellInfoStrategyGsmMin29 $mnsi")

            if (isUsable(mnsi)) {
                // Save code 1 means hasLocationMatch accepted the record against result; any other
                // usable record gets code 2.
                val canBeSaved = if (hasLocationMatch(mnsi, result)) 1 else 2
                logger.d(
                    "MNSI_BUILDER",
                    "CellInfoStrategyGsmMin29 HAS_MIN_VALUES canBeSaved= $canBeSaved",
                )
                sample = Pair(canBeSaved, mnsi)
            }
        }

        return sample
    }

    fun fillField(
        mnsi: MNSI,
        ssLegacyGsm: CellSignalStrengthGsm,
        ciLegacyGsm: CellIdentityGsm,
        cc: CollectionContext,
    ): MNSI {
        // The generic dBm and ASU fields are copied into their GSM-specific counterparts, so both
        // sets hold equal values.
        mnsi.dbm = ssLegacyGsm.dbm
        mnsi.gsmDbm = mnsi.dbm
        mnsi.asu = ssLegacyGsm.asuLevel
        mnsi.gsmAsu = mnsi.asu
        mnsi.level = ssLegacyGsm.level
        mnsi.gsmBitError = ssLegacyGsm.bitErrorRate
        mnsi.celltowerInfoTimestamp = CellInfoUtils.getCellTowerInfoTimestamp(cc)

        mnsi.cid = ciLegacyGsm.cid
        mnsi.lac = ciLegacyGsm.lac
        mnsi.gsmArfcn = ciLegacyGsm.arfcn
        mnsi.gsmBsic = ciLegacyGsm.bsic

        // The cid and lac digits are joined as text, so cid 1234 with lac 56 gives "123456".
        mnsi.cellIdentifier = "" + ciLegacyGsm.cid + ciLegacyGsm.lac

        // Always false, so the legacy GsmCellLocation values are never applied
        if (Unit == null && cc.getCellLocation() != null && cc.getCellLocation() is GsmCellLocation) {
            val tmpCellLocation = cc.getCellLocation() as GsmCellLocation
            mnsi.celltowerInfoTimestamp = cc.getTimeStampTmp()
            mnsi.cid = tmpCellLocation.cid
            mnsi.lac = tmpCellLocation.lac
            mnsi.cellIdentifier = "" + tmpCellLocation.cid + tmpCellLocation.lac
        }
        return mnsi
    }

    override fun enrichState(
        collectionResult: ResultState,
        mnsi: MNSI,
    ): ResultState {
        // A complete record leaves the state untouched. An incomplete one appends "RF_GSM" to the
        // missing list and marks the result unusable.
        if (!hasFullData(mnsi)) {
            collectionResult.missingDataList.add("RF_GSM")
            collectionResult.canBeUsed = false
        }
        return collectionResult
    }

    override fun enrichMnsi(
        mnsi: MNSI,
        cc: CollectionContext,
    ): MNSI {
        // The network info values are written first; the service-state and MCC/MNC steps below may
        // overwrite them.
        if (cc.hasNetworkInfo()) {
            cc.networkInfo.let { network ->
                mnsi.roaming = network.roaming
                mnsi.networkMcc = network.networkMcc
                mnsi.networkMnc = network.networkMnc
                mnsi.networkOperatorName = network.networkOperatorName
                mnsi.networkCountryIso = network.networkCountryIso
            }
        }

        // Phone Type
        cc.networkInfo.let {
            // An invalid phone type leaves whatever value the record already held.
            if (cc.isValidPhoneType(it.phoneType)) {
                mnsi.phoneType = it.phoneType
            }
        }

        // Roaming from the service state replaces the value taken from network info. The long
        // operator name is used only when the permission result is 0, which is PERMISSION_GRANTED
        // on Android.
        cc.serviceState?.let { currServiceState ->
            mnsi.roaming = currServiceState.roaming
            // If the permission check throws a RuntimeException, PermissionUtils answers instead.
            val permission = try {
                context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")
            } catch (e: RuntimeException) {
                PermissionUtils.checkPermission(
                    context.packageManager,
                    "context.packageManager",
                    context,
                    "android.permission.ACCESS_FINE_LOCATION",
                )
            }
            if (permission == 0) {
                mnsi.networkOperatorName = currServiceState.operatorAlphaLong
            }
        }

        // Operator-fallback chain: service state first, then cell info.
        val serviceOperator = if (Build.VERSION.SDK_INT >= 30) {
            CellInfoUtils.getMccMnc(cc.serviceState)
        } else {
            null
        }
        // A valid service-state pair returns at once, so cell info is not consulted. toInt drops
        // leading zeros, so an MNC of "015" is stored as 15.
        if (CellInfoUtils.isValidMccMnc(serviceOperator)) {
            mnsi.networkMcc = (serviceOperator!!.first as String).toInt()
            mnsi.networkMnc = (serviceOperator.second as String).toInt()
            return mnsi
        }

        val cellOperator = CellInfoUtils.getMccMnc(CellInfoUtils.findCellInfo(cc.cellInfos, RadioNetworkType.GSM))
        // When neither source yields a valid pair, the MCC/MNC values set from network info stay
        // in place.
        if (CellInfoUtils.isValidMccMnc(cellOperator)) {
            mnsi.networkMcc = (cellOperator!!.first as String).toInt()
            mnsi.networkMnc = (cellOperator.second as String).toInt()
        }

        return mnsi
    }
}
