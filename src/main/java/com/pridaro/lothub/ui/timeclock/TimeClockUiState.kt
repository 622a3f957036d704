package com.pridaro.lothub.ui.timeclock

import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.Shift

/**
 * Defaults describe the state before the first load: loading is true, nothing is punching and no
 * days are listed.
 */
data class TimeClockUiState(
    val status: ClockStatus = ClockStatus.Unknown,
    val loading: Boolean = true,
    val punching: Boolean = false,
    val error: String? = null,
    val shouldAskLocation: Boolean = false,
    val days: List<ClockDay> = emptyList(),
    val todayMinutes: Long = 0L,
    /** Miles driven today; null when unknown. */
    val todayMiles: Int? = null,
    val maxBackdateMinutes: Int = MAX_BACKDATE_MINUTES,
    /** Date key of today, used to match today's entry in [days]. */
    val todayDateKey: String = "",
    /** Last odometer reading, if any. */
    val lastOdometer: Int? = null,
    /** Label for the last odometer reading. */
    val lastOdometerLabel: String? = null,
    /** Cap, in minutes, on moving a clock-out back into the past. */
    val maxClockOutPullbackMinutes: Int = 120,
) {
    /**
     * Only ClockedIn counts, so Unknown and NeedsReview both read as not clocked in.
     */
    val clockedIn: Boolean get() = status is ClockStatus.ClockedIn

    /** The shift that needs review, if any. */
    val blockedByReview: Shift? get() = (status as? ClockStatus.NeedsReview)?.shift

    /** Shift the user could correct: the active one, else the first listed shift of today. */
    val editableShift: Shift? get() =
        (status as? ClockStatus.ClockedIn)?.shift
            ?: days.firstOrNull()?.takeIf { it.dateKey == todayKey }?.shifts?.firstOrNull()

    /**
     * editableShift compares this key with the first entry of days only, so a later entry for
     * today is never used.
     */
    val todayKey: String get() = todayDateKey
}
