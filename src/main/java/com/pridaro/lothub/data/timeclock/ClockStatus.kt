package com.pridaro.lothub.data.timeclock

/** Clock status of the current user. */
sealed interface ClockStatus {
    /** Status not known yet. */
    data object Unknown : ClockStatus

    /** No open shift. */
    data object ClockedOut : ClockStatus

    /** An open shift exists. */
    data class ClockedIn(val shift: Shift) : ClockStatus

    /** A shift needs review. */
    data class NeedsReview(val shift: Shift) : ClockStatus
}
