/*
 * Shared logic for per-radio cell strategies. It builds an MNSI record from a CollectionContext
 * and a CellSignalStrength, copies location onto it, and grades it USELESS, BASIC or STANDARD.
 * Subclasses plug radio-specific rules into hasFullData, enrichMnsi, enrichState,
 * isNetworkTypeAllowed and chooseSignalPair. pickSignal chooses between a cell-info reading and a
 * signal-strength reading by their scores. The isValid* helpers treat IGNORED (1000) as missing,
 * and a null as either IGNORED or -1000 depending on the flags.
 */
package com.pelmelix.m2sdk

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import com.pelmelix.m2sdk.business.models.DataCompleteness
import com.pelmelix.m2sdk.business.models.M2Location
import com.pelmelix.m2sdk.business.models.MNSI

internal abstract class BaseCellInfoStrategy<SS, CI, API>(
    val context: Context
) {
    /**
     * Nullable because getSystemService may return null; applyLocation then reports gpsAvailable
     * as false.
     */
    val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

    abstract fun chooseSignalPair(
        cellInfoCtx: CollectionContext,
        location: M2Location?,
        ctx: CollectionContext,
        base: MNSI
    ): Pair<Int, MNSI>?

    fun isUsable(mnsi: MNSI): Boolean {
        // A record is usable only with a non-zero timeStamp and at least basic completeness; a
        // record marked standard must also still pass hasFullData at the moment of this call.
        val basicCondition = mnsi.timeStamp != 0L &&
                mnsi.isAtLeastBasic

        return if (mnsi.isStandardCompleteness) {
            basicCondition && hasFullData(mnsi)
        } else {
            basicCondition
        }
    }

    /**
     * Radio-specific rule: true upgrades a record to STANDARD in classifyCompleteness, and
     * isUsable requires it for standard records.
     */
    abstract fun hasFullData(mnsi: MNSI): Boolean
    abstract fun getRadioType(): RadioNetworkType
    abstract fun isNetworkTypeAllowed(networkType: Int): Boolean
    abstract fun enrichState(state: ResultState, mnsi: MNSI): ResultState

    /**
     * Provides the completeness classification of a given MNSI object based on its attributes.
     *
     * The classification determines whether the MNSI object is considered to be of usable quality, and
     * if so, whether it is classified as "BASIC" or "STANDARD."
     *
     * @param mnsi The MNSI object to be classified.
     * @return The mnsi with its completeness is updated. to either USELESS, BASIC, or STANDARD.
     */
    fun classifyCompleteness(mnsi: MNSI): MNSI {
        // Branches are tried in order and the first match wins: a bad MCC or MNC, then any bad
        // phone type, timestamp, coordinate, accuracy or network type, makes the record USELESS;
        // only a record that passes all of these reaches hasFullData, which decides STANDARD or
        // BASIC.
        val completeness = when {
            // With VALIDATE_ALL, a null MNC or MCC counts as IGNORED and fails, as do 1000,
            // Int.MAX_VALUE and Int.MIN_VALUE.
            !isValidWithFlags(mnsi.networkMnc, VALIDATE_ALL) || !isValidWithFlags(
                mnsi.networkMcc,
                VALIDATE_ALL
            ) -> DataCompleteness.USELESS

            // The long, double and float helpers map null to -1000, which passes, so only an
            // explicit 1000 fails them; networkGlobalType 0 or 21 falls outside 1..20 and makes
            // the record USELESS.
            mnsi.phoneType !in arrayOf("GSM", "SIP", "CDMA", "NONE")
                    || !isValidLong(mnsi.locationTimeStamp)
                    || !isValidLong(mnsi.timeStamp)
                    || !isValidDouble(mnsi.longitude)
                    || !isValidDouble(mnsi.latitude)
                    || !isValidFloat(mnsi.accuracy)
                    || mnsi.networkGlobalType !in MIN_VALID_NETWORK_TYPE..MAX_VALID_NETWORK_TYPE
                -> {
                DataCompleteness.USELESS
            }

            hasFullData(mnsi) -> DataCompleteness.STANDARD
            else -> DataCompleteness.BASIC
        }
        // The argument is changed in place and also returned, so a caller holding the original
        // object sees the new grade.
        mnsi.completeness = completeness
        return mnsi
    }

    /**
     * Returns the chosen source's score from cellInfoCtx and its reading, or VALUE_NOT_AVAILABLE
     * and null when neither reading qualifies. When ssCtx is given, the result must also outscore
     * ssCtx on that same source.
     */
    fun <T> pickSignal(
        cellInfoSignal: T?, signalStrength: T?,
        cellInfoCtx: CollectionContext, ssCtx: CollectionContext?
    ): Pair<Long, T?> {
        val ciScore = cellInfoCtx.cellInfoScore
        val ssScore = cellInfoCtx.signalScore

        val (source, tst, signal) = when {
            cellInfoSignal == null && signalStrength == null -> {
                Triple(SignalSource.NONE, VALUE_NOT_AVAILABLE, null)
            }

            // Below Android Q the validity checks, which need Q, are skipped, and the cell-info
            // reading is taken unchecked with its score.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                Triple(SignalSource.CELL_INFO, ciScore, cellInfoSignal)
            }

            // When both readings are valid, a tie goes to signal strength; for example, ciScore 5
            // and ssScore 5 picks SIGNAL_STRENGTH.
            isSignalStrengthValid(cellInfoSignal) && isSignalStrengthValid(signalStrength) -> {
                //Choose the method that has the higher score.
                if (ciScore > ssScore) {
                    Triple(SignalSource.CELL_INFO, ciScore, cellInfoSignal)
                } else {
                    Triple(SignalSource.SIGNAL_STRENGTH, ssScore, signalStrength)
                }
            }

            isSignalStrengthValid(cellInfoSignal) -> {
                Triple(SignalSource.CELL_INFO, ciScore, cellInfoSignal)
            }

            isSignalStrengthValid(signalStrength) -> {
                Triple(SignalSource.SIGNAL_STRENGTH, ssScore, signalStrength)
            }

            else -> {
                Triple(SignalSource.NONE, VALUE_NOT_AVAILABLE, null)
            }
        }

        // The chosen source is kept only if its score in cellInfoCtx is strictly higher than the
        // same score in ssCtx; for example, cell-info scores of 3 and 3 give VALUE_NOT_AVAILABLE
        // and null.
        if (ssCtx != null && source != SignalSource.NONE) {
            if (source == SignalSource.CELL_INFO) {
                return if (cellInfoCtx.cellInfoScore > ssCtx.cellInfoScore) {
                    Pair(tst, signal)
                } else {
                    Pair(VALUE_NOT_AVAILABLE, null)
                }
            } else if (source == SignalSource.SIGNAL_STRENGTH) {
                return if (cellInfoCtx.signalScore > ssCtx.signalScore) {
                    Pair(tst, signal)
                } else {
                    Pair(VALUE_NOT_AVAILABLE, null)
                }
            }
            return Pair(VALUE_NOT_AVAILABLE, null)
        }
        return Pair(tst, signal)
    }

    /**
     * Accepts only the five CellSignalStrength subtypes handled below; null or any other type is
     * invalid. Every check rejects 1000, Int.MAX_VALUE (Android's CellInfo.UNAVAILABLE) and
     * Int.MIN_VALUE, and every subtype except CDMA also needs a negative dbm.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun <T> isSignalStrengthValid(signal: T?): Boolean {
        if (signal == null) {
            return false
        }
        return when (signal) {
            is CellSignalStrengthCdma -> {
                // CDMA is rejected only when both the EVDO group and the CDMA group contain a bad
                // field, so one fully valid group is enough. Only the EVDO group requires a
                // negative dBm.
                if ((!isValidWithFlags(signal.evdoDbm, VALIDATE_ALL) ||
                            !isValidInteger(signal.evdoEcio, true, false) ||
                            signal.evdoDbm >= 0 ||
                            !isValidInteger(signal.evdoSnr, true, false) ||
                            !isValidWithFlags(signal.asuLevel, VALIDATE_ALL)
                            )
                    && (
                            !isValidInteger(signal.cdmaEcio, true, false) ||
                                    !isValidWithFlags(signal.cdmaDbm, VALIDATE_ALL) ||
                                    !isValidWithFlags(signal.asuLevel, VALIDATE_ALL)
                            )
                ) {
                    return false
                }
                true
            }

            is CellSignalStrengthGsm -> {
                // GSM also requires a valid level, which the LTE and NR checks do not look at.
                if (!isValidWithFlags(signal.dbm, VALIDATE_ALL) ||
                    signal.dbm >= 0 ||
                    !isValidWithFlags(signal.asuLevel, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.level, VALIDATE_ALL)
                ) {
                    return false
                }
                true
            }

            is CellSignalStrengthLte -> {
                // LTE requires valid rsrp, rsrq, rssnr and dbm, and dbm below zero; with non-null
                // getter values, VALIDATE_EXTREMES and VALIDATE_ALL reject the same numbers.
                if (!isValidWithFlags(signal.rsrp, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.rsrq, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.rssnr, VALIDATE_EXTREMES) ||
                    !isValidWithFlags(signal.dbm, VALIDATE_ALL) ||
                    signal.dbm >= 0
                ) {
                    return false
                }
                true
            }

            is CellSignalStrengthNr -> {
                // NR checks asuLevel and dbm with dBm below zero, and uses the SS-based rsrp and
                // rsrq rather than the CSI-based values.
                if (
                    !isValidWithFlags(signal.asuLevel, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.dbm, VALIDATE_ALL) ||
                    signal.dbm >= 0 ||
                    !isValidWithFlags(signal.ssRsrp, VALIDATE_EXTREMES) ||
                    !isValidWithFlags(signal.ssRsrq, VALIDATE_EXTREMES)
                ) {
                    return false
                }
                true
            }

            is CellSignalStrengthWcdma -> {
                // WCDMA uses the same fields as GSM: dbm, asuLevel and level, with dBm below zero.
                if (
                    !isValidWithFlags(signal.dbm, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.asuLevel, VALIDATE_ALL) ||
                    !isValidWithFlags(signal.level, VALIDATE_ALL) ||
                    signal.dbm >= 0
                ) {
                    return false
                }
                true
            }

            else -> false
        }
    }

    /**
     * Turns the flag bits into isValidInteger arguments: VALIDATE_EXTREMES (1) also rejects
     * Int.MAX_VALUE and Int.MIN_VALUE, SENTINEL_IS_MAX (2) makes a null count as IGNORED so it
     * fails, and VALIDATE_ALL (3) sets both.
     */
    fun isValidWithFlags(
        value: Int?,
        flags: Int,
    ): Boolean {
        return isValidInteger(
            value = value,
            checkExtremes = flags and VALIDATE_EXTREMES != 0,
            sentinelIsMax = flags and SENTINEL_IS_MAX != 0
        )
    }

    /**
     * A value is invalid when it equals IGNORED or, with checkExtremes, Int.MAX_VALUE or
     * Int.MIN_VALUE. A null becomes IGNORED under sentinelIsMax and fails, and otherwise becomes
     * -1000 and passes; for example, null with (true, false) returns true.
     */
    fun isValidInteger(
        value: Int?,
        checkExtremes: Boolean,
        sentinelIsMax: Boolean
    ): Boolean {
        val v = value ?: if (sentinelIsMax) IGNORED else -IGNORED
        return if (checkExtremes) {
            v != IGNORED &&
                    v != Int.MAX_VALUE &&
                    v != Int.MIN_VALUE
        } else {
            v != IGNORED
        }
    }

    /**
     * Same rule as isValidInteger without extremes: only exactly 1000 fails, and a null becomes
     * -1000 and passes; the double and float helpers below follow it too.
     */
    fun isValidLong(value: Long?): Boolean {
        val v = value ?: -IGNORED.toLong()
        return v != IGNORED.toLong()
    }

    fun isValidDouble(value: Double?): Boolean {
        val v = value ?: -IGNORED.toDouble()
        return v != IGNORED.toDouble()
    }

    fun isValidFloat(value: Float?): Boolean {
        val v = value ?: -IGNORED.toFloat()
        return v != IGNORED.toFloat()
    }

    /**
     * Creates a new record with id -1 that holds the timestamp, time zone, ASU, level and dBm from
     * strength, and the SIM slot and subscriber from ctx. It then adds 5G and carrier-aggregation
     * flags, SIM network info, the subclass fields from enrichMnsi, and the data and voice network
     * types.
     */
    fun buildMnsi(
        ctx: CollectionContext,
        timeStamp: Long,
        strength: CellSignalStrength
    ): MNSI {
        val mnsi = MNSI().apply {
            id = -1
            this.timeStamp = timeStamp
            timeZoneOffset = TimeUtils.getTimeZoneOffset(timeStamp)
            timeZone = TimeUtils.getTimeZone()
            asu = strength.asuLevel
            level = strength.level
            dbm = strength.dbm
            simSlot = ctx.simSlot
            subscriber = ctx.subscriber

            // dataDefaultSim is 1 when this record's subscriber equals the id of the default
            // subscription info, and 0 otherwise.
            val defaultSub = this.subscriber
            val subActive = SubscriptionUtils.getDefaultSubscriptionInfo(context).id

            dataDefaultSim = if (defaultSub == subActive) SIM_DEFAULT_DATA else SIM_NOT_DEFAULT_DATA
        }

        //5G detection
        when {
            // overrideNetworkType is copied only on Android R and later, where
            // TelephonyDisplayInfo exists; with a null displayInfo it stays unset.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                (ctx.displayInfo as TelephonyDisplayInfo?)?.apply {
                    mnsi.overrideNetworkType = this.overrideNetworkType
                }
            }
        }

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                val displayInfo = ctx.displayInfo as TelephonyDisplayInfo?
                displayInfo?.apply {
                    // LTE or IWLAN with LTE_CA or LTE_ADVANCED_PRO means carrier aggregation
                    // without 5G. With NR_NSA, NR_NSA_MMWAVE or NR_ADVANCED both flags are set. An
                    // NR network type always sets 5G, with carrier aggregation only for
                    // NR_ADVANCED. Anything else clears both flags.
                    when (networkType) {
                        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> {
                            when (overrideNetworkType) {
                                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE -> {
                                    mnsi.usingCarrierAggregation = false
                                    mnsi.is5GConnected = false
                                }

                                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA,
                                -> {
                                    mnsi.usingCarrierAggregation = true
                                    mnsi.is5GConnected = false
                                }

                                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE,
                                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED,
                                    -> {
                                    mnsi.usingCarrierAggregation = true
                                    mnsi.is5GConnected = true
                                }

                                else -> {
                                    mnsi.usingCarrierAggregation = false
                                    mnsi.is5GConnected = false
                                }
                            }
                        }

                        TelephonyManager.NETWORK_TYPE_NR -> {
                            if (overrideNetworkType == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED) {
                                mnsi.usingCarrierAggregation = true
                            } else {
                                mnsi.usingCarrierAggregation = false
                            }
                            mnsi.is5GConnected = true
                        }

                        else -> {
                            mnsi.usingCarrierAggregation = false
                            mnsi.is5GConnected = false
                        }
                    }
                }
            }

            // On Q there is no display info, so 5G is inferred from an NR cell in ctx.cellInfos.
            // This branch only ever sets true and never touches the carrier-aggregation flag.
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> {
                val cellNr =
                    TelephonyUtils.getCellInfoOfType(ctx.cellInfos, RadioNetworkType.NR)
                if (cellNr is CellInfoNr) {
                    mnsi.is5GConnected = true
                }
            }
        }

        ctx.networkInfo.apply {
            mnsi.simOperatorName = this.simOperatorName
            mnsi.simCountryIso = this.simCountryIso
            mnsi.simMcc = this.simMcc
            mnsi.simMnc = this.simMnc
            mnsi.resourcesMcc = this.resourcesMcc
            mnsi.resourcesMnc = this.resourcesMnc
        }

        // Let subclasses specialize further
        val enriched = enrichMnsi(mnsi, ctx)

        // Network types are assigned after enrichMnsi, so they replace any values the subclass
        // set. Without a service state, both are Int.MIN_VALUE.
        val serviceState = ctx.serviceState
        val (data, voice) = if (serviceState != null) {
            Pair(
                TelephonyUtils.getDataNetworkType(serviceState),
                TelephonyUtils.getVoiceNetworkType(serviceState)
            )
        } else {
            Pair(
                Int.MIN_VALUE,
                Int.MIN_VALUE
            )
        }

        enriched.dataNetworkType = data
        enriched.voiceNetworkType = voice
        // networkGlobalType mirrors the data type, so an Int.MIN_VALUE here falls outside 1..20
        // and classifyCompleteness marks the record USELESS.
        enriched.networkGlobalType = enriched.dataNetworkType
        return enriched
    }

    /**
     * Subclass hook called inside buildMnsi after the common fields and before the network types
     * are set. buildMnsi continues with the object this returns.
     */
    abstract fun enrichMnsi(
        mnsi: MNSI,
        ctx: CollectionContext
    ): MNSI

    /**
     * Copies the fix time, coordinates, barometric pressure, accuracy, provider, indoor/outdoor
     * weight and permissions onto mnsi in place. With a null location nothing changes,
     * gpsAvailable included; gpsAvailable reflects whether the GPS provider is enabled.
     */
    fun applyLocation(
        mnsi: MNSI,
        location: M2Location?
    ): MNSI {
        location?.let {
            mnsi.gpsAvailable = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
            mnsi.locationTimeStamp = location.time
            mnsi.latitude = location.latitude
            mnsi.longitude = location.longitude
            mnsi.barometric = location.barometricPressure
            mnsi.accuracy = location.accuracy
            mnsi.locationProvider = location.provider
            mnsi.indoorOutdoorWeight = location.indoorOutdoorWeight
            mnsi.permissions = location.permissions
        }
        return mnsi
    }

    /**
     * Confirms location match.
     */
    fun hasLocationMatch(
        a: MNSI, b: MNSI
    ): Boolean =
        a.latitude != null &&
                a.longitude != null &&
                a.locationTimeStamp != null &&
                LocationMatcher.matches(a, b)

    companion object {
        // Bit flags for isValidWithFlags
        const val VALIDATE_EXTREMES = 1
        const val SENTINEL_IS_MAX = 2
        const val VALIDATE_ALL = VALIDATE_EXTREMES or SENTINEL_IS_MAX

        // Sentinel for a missing reading
        const val IGNORED = 1000
        // Score that pickSignal returns when it selects no reading.
        const val VALUE_NOT_AVAILABLE = -1L
        // Inclusive bounds that classifyCompleteness requires for networkGlobalType.
        const val MIN_VALID_NETWORK_TYPE = 1
        const val MAX_VALID_NETWORK_TYPE = 20
        // Values that buildMnsi stores in dataDefaultSim.
        const val SIM_DEFAULT_DATA = 1
        const val SIM_NOT_DEFAULT_DATA = 0
    }
}
