/*
 * Keeps counters of successful plays, interstitials shown and app sessions, and derives
 * per-session ratios from them for analytics. On startup the counters are loaded from
 * SharedPreferences and the ratios are reported. After that, each event method bumps counters in
 * memory and queues a write back to the same preferences on a one-at-a-time IO dispatcher. A
 * five-slot ring records the interstitial counts of recent sessions, and writeIndex marks the slot
 * that the running session will fill. All state lives in this single object and is shared by every
 * caller.
 */
package com.garlano.ituner.ad.stats

import android.content.SharedPreferences
import androidx.core.content.edit
import com.garlano.ituner.analytics2.AnalyticsManager2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

object CountInterstitialsAdsRatio {

    /**
     * Sentinel meaning no slot of the ring has been filled yet; the first onSessionFinished call
     * moves it to 0 without writing a slot.
     */
    private const val NO_WRITES_INDEX = -1

    private const val PREF_KEY_TOTAL_SUCCESSFUL_PLAYS = "pref_ads_ratio_total_successful_plays"
    private const val PREF_KEY_TOTAL_INTERSTITIALS = "pref_ads_ratio_total_interstitials"

    private const val PREF_KEY_TOTAL_SESSIONS = "pref_ads_ratio_total_sessions"
    private const val PREF_KEY_CURRENT_SESSION_INTERSTITIALS =
        "pref_ads_ratio_current_session_interstitials"

    private const val PREF_KEY_LAST_FIVE_SESSIONS = "pref_ads_ratio_last_five_sessions"
    private const val PREF_KEY_NEXT_WRITE_INDEX = "pref_ads_ratio_next_write_index"

    private val ZERO_INTERSTITIALS = intArrayOf(0,0,0,0,0)

    /** One write at a time, in the order they are launched, so the last one launched commits last. */
    private val diskWrites = Dispatchers.IO.limitedParallelism(1)

    //region Variables Memory
    /**
     * Number of successful plays by all time.
     */
    internal var totalSuccessfulPlays = 0L

    /**
     * Number of interstitials shown by all time
     */
    internal var totalInterstitials = 0L

    /**
     * Number of app sessions by all time
     */
    internal var totalSessions = 0L

    /**
     * Number of interstitials shown from the beginning of the session
     */
    internal var currentSessionInterstitials = 0

    /**
     * Size: 5! Indication of past 5 sessions
     */
    internal var countLastFiveSessions = ZERO_INTERSTITIALS

    /**
     * Next index of `countLastFiveSessions` that should be written with [currentSessionInterstitials].
     * If value is [NO_WRITES_INDEX] it means that the array wasn't updated yet.
     */
    internal var writeIndex = NO_WRITES_INDEX // or value from [0 .. 4]
    //endregion

    // region Inputs

    fun onApplicationCreated(preferences: SharedPreferences, analyticsManager2: AnalyticsManager2) {
        // The read must come before the report, so analytics receives the stored counts rather
        // than the initial zeros.
        readAllFromDisk(preferences)
        reportAdsRatiosToAnalytics(analyticsManager2)
    }

    /**
     * Zeroes every in-memory value and then persists all keys in one edit, so the stored values
     * match the reset state.
     */
    fun resetAllData(preferences: SharedPreferences) {
        totalSuccessfulPlays = 0L

        totalInterstitials = 0L
        totalSessions = 0L

        currentSessionInterstitials = 0
        countLastFiveSessions = ZERO_INTERSTITIALS.copyOf()
        writeIndex = NO_WRITES_INDEX

        writeAllToDisk(preferences)
    }

    fun onInterstitialShowed(preferences: SharedPreferences) {
        // Only the two changed keys are written here; the session total, ring and index keep their
        // stored values.
        ++currentSessionInterstitials
        ++totalInterstitials
        GlobalScope.launch(diskWrites) {
            preferences.edit {
                putInt(PREF_KEY_CURRENT_SESSION_INTERSTITIALS, currentSessionInterstitials)
                putLong(PREF_KEY_TOTAL_INTERSTITIALS, totalInterstitials)
            }
        }
    }

    /**
     * Closes the running session by storing its interstitial count in the slot writeIndex names,
     * then advances the index modulo the ring size. For example, at index 4 with 3 interstitials,
     * slot 4 becomes 3 and the index wraps to 0, so the oldest slot is overwritten next.
     */
    fun onSessionFinished(preferences: SharedPreferences) {
        // update for previous session.
        if (writeIndex != NO_WRITES_INDEX)
            countLastFiveSessions[writeIndex] = currentSessionInterstitials

        // Prepare for current session. Will be updated one more time on the next call of this method.
        writeIndex = (writeIndex + 1) % countLastFiveSessions.size
        currentSessionInterstitials = 0

        ++totalSessions

        // Writes all keys together so the ring, index, cleared session count and session total
        // stay consistent on disk.
        writeAllToDisk(preferences)
    }

    fun onPlaySuccess(preferences: SharedPreferences) {
        // Only the play total changes, so only its key is written.
        ++totalSuccessfulPlays
        GlobalScope.launch(diskWrites) {
            preferences.edit {
                putLong(PREF_KEY_TOTAL_SUCCESSFUL_PLAYS, totalSuccessfulPlays)
            }
        }
    }
    //endregion

    // region Outputs
    fun getTotalSuccessfulPlaysRatio(): Float {
        // With no sessions this returns 0 instead of dividing; 12 plays over 4 sessions gives 3.0.
        return if (totalSessions <= 0)
            0f
        else
            (totalSuccessfulPlays.toFloat() / totalSessions.toFloat())
    }

    fun getTotalInterstitialsRatio(): Float {
        // Uses the same zero-session guard; for example, 6 interstitials over 4 sessions gives
        // 1.5.
        return if (totalSessions <= 0)
            0f
        else
            (totalInterstitials.toFloat() / totalSessions.toFloat())
    }

    fun getInterstitialsRatio(): Float {
        // Averages every slot, counting unfilled slots as zero, so [2,1,0,0,0] gives 0.6.
        return countLastFiveSessions.average().toFloat()
    }
    //endregion

    //region Preferences
    private fun readAllFromDisk(preferences: SharedPreferences) {
        totalSuccessfulPlays = preferences.getLong(PREF_KEY_TOTAL_SUCCESSFUL_PLAYS, 0L)
        totalInterstitials = preferences.getLong(PREF_KEY_TOTAL_INTERSTITIALS, 0L)
        totalSessions = preferences.getLong(PREF_KEY_TOTAL_SESSIONS, 0L)
        currentSessionInterstitials = preferences.getInt(PREF_KEY_CURRENT_SESSION_INTERSTITIALS, 0)

        // A missing key makes !! throw, and a non-numeric entry makes toInt throw; either case
        // falls back to a fresh five-zero array. The ring length follows the number of stored
        // entries.
        countLastFiveSessions = runCatching {
            preferences.getString(PREF_KEY_LAST_FIVE_SESSIONS, null)!!
                .split(',')
                .map(String::toInt)
                .toIntArray()
        }.getOrDefault(ZERO_INTERSTITIALS.copyOf())

        writeIndex = preferences.getInt(PREF_KEY_NEXT_WRITE_INDEX, NO_WRITES_INDEX) // negative for "wasn't updated"
    }

    private fun writeAllToDisk(preferences: SharedPreferences) {
        GlobalScope.launch(diskWrites) {
            preferences.edit {
                putLong(PREF_KEY_TOTAL_SUCCESSFUL_PLAYS, totalSuccessfulPlays)
                putLong(PREF_KEY_TOTAL_INTERSTITIALS, totalInterstitials)
                putLong(PREF_KEY_TOTAL_SESSIONS, totalSessions)
                putInt(PREF_KEY_CURRENT_SESSION_INTERSTITIALS, currentSessionInterstitials)
                // The ring is stored as comma-joined text, which readAllFromDisk splits back into
                // integers.
                putString(PREF_KEY_LAST_FIVE_SESSIONS, countLastFiveSessions.joinToString(","))
                putInt(PREF_KEY_NEXT_WRITE_INDEX, writeIndex)
            }
        }
    }
    //endregion

    private fun reportAdsRatiosToAnalytics(analyticsManager2: AnalyticsManager2) {
        // Passes the lifetime interstitial count along with the three derived ratios.
        analyticsManager2.setUserAdsRatios(
            getTotalSuccessfulPlaysRatio(),
            totalInterstitials,
            getTotalInterstitialsRatio(),
            getInterstitialsRatio()
        )
    }

    /**
     * Logs every counter and the three ratios, labelled with the name of the calling method.
     */
    private fun logDebugData(sourceMethodName: String) {
        Timber.d("Debug data" + " ($sourceMethodName). \n" +
                "successful_plays_ratio: ${getTotalSuccessfulPlaysRatio()}\n" +
                "lifetime_ratio: ${getTotalInterstitialsRatio()}\n" +
                "last_5_ratio: ${getInterstitialsRatio()}\n" +
                "...\n" +
                "total_successful_plays: $totalSuccessfulPlays\n" +
                "total_interstitials: $totalInterstitials\n" +
                "total_sessions: $totalSessions\n" +
                "current_interstitials: $currentSessionInterstitials\n" +
                "last_five_next_index: $writeIndex\n" +
                "last_five_sessions: ${countLastFiveSessions.joinToString()}\n")
    }
}
