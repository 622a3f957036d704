package com.pridaro.lothub.data.timeclock

/** Typed errors surfaced by the time clock. */
sealed interface ClockError {
    /** "You are already clocked in". */
    data object AlreadyClockedIn : ClockError

    /** "You are not clocked in". */
    data object NotClockedIn : ClockError

    /** "A shift needs review". */
    data class NeedsReview(val shiftId: String) : ClockError

    /** Clock-out rejected because the ending odometer is below the starting one. */
    data object OdometerBackwards : ClockError

    /** Anything else unexpected. */
    data class Other(val message: String) : ClockError
}
