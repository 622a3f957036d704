package com.pridaro.lothub.data.video

sealed interface VideoSendResult {
    data class Sent(val count: Int) : VideoSendResult
    data object NotEnabled : VideoSendResult
    /**
     * offendingClientRef stays null when the failure is not tied to one item.
     */
    data class Error(
        val reason: String,
        val retryable: Boolean,
        /** clientRef of the offending item, if any. */
        val offendingClientRef: String? = null,
    ) : VideoSendResult
}
