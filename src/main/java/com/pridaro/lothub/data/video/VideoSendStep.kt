package com.pridaro.lothub.data.video

sealed interface VideoSendStep {
    data object CheckingSignIn : VideoSendStep
    data object Reserving : VideoSendStep
    /**
     * Byte counts may be null, so progress display must handle an unknown size.
     */
    data class Uploading(
        val index: Int,
        val total: Int,
        /** Bytes uploaded so far for this part, or null when unknown. */
        val bytesSent: Long? = null,
        /** Total bytes of this part's file, or null when unknown. */
        val bytesTotal: Long? = null,
    ) : VideoSendStep
    data object Committing : VideoSendStep
}
