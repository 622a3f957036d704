package com.pridaro.lothub.data.timeclock

/** Carries a [ClockError] with a readable message. */
class ClockException(val error: ClockError) : Exception(
    when (error) {
        is ClockError.AlreadyClockedIn -> "already clocked in"
        is ClockError.NotClockedIn -> "not clocked in"
        is ClockError.NeedsReview -> "a shift needs review"
        is ClockError.OdometerBackwards -> "the ending odometer is below the starting one"
        is ClockError.Other -> error.message
    }
)
