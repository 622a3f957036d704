/*
 * Models the three results of a resend request: sent with counts, refused with a reason, or still
 * running.
 */
package com.pridaro.lothub.data.model

/** Outcome of a resend request. */
sealed interface ResendOutcome {
    data class Sent(val newCount: Int, val deletedAtAutoclip: Int) : ResendOutcome
    data class Refused(val reason: String) : ResendOutcome
    data object StillRunning : ResendOutcome
}
