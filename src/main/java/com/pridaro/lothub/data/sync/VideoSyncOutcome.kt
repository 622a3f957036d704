package com.pridaro.lothub.data.sync

/** What one video-clip drain run did. [Synced] may still report [Synced.remaining] items. */
sealed interface VideoSyncOutcome {
    /** Video sync is not enabled; nothing drained. */
    data object NotEnabled : VideoSyncOutcome

    /** Nothing was eligible to send. */
    data object NothingToSend : VideoSyncOutcome

    /** Uploads ran. [count] items were sent; [remaining] are left over. */
    data class Synced(val count: Int, val remaining: Int = 0) : VideoSyncOutcome

    /** The run failed. [retryable] hints the run should retry. */
    data class Failed(val retryable: Boolean, val reason: String) : VideoSyncOutcome
}
