package com.pridaro.lothub.data.photos

/** The result of sending a vehicle's photos. */
sealed interface SendResult {
    /** The arrangement was accepted. [duplicate] true = it was already saved. */
    data class Sent(val duplicate: Boolean, val count: Int) : SendResult

    /** The feature isn't switched on; [reason] may be absent. */
    data class NotSwitchedOn(val reason: String?) : SendResult

    /** The feature isn't set up. */
    data object NotSetUp : SendResult

    /** Something failed. [retryable] = worth retrying. */
    data class Error(val reason: String, val retryable: Boolean) : SendResult
}
