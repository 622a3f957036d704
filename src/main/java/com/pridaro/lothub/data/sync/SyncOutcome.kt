package com.pridaro.lothub.data.sync

/**
 * Outcome of a sync attempt — kept a **sealed type** so the UI can `when`-exhaustively distinguish every outcome.
 */
sealed interface SyncOutcome {
    /**
     * The post was delivered. [duplicate] is `true` for an already-delivered replay. This may carry a coarse change
     * summary.
     */
    data class Synced(
        val duplicate: Boolean,
        val effectiveChange: SyncChangeSummary? = null,
        val expectedCoverImageId: String? = null,
    ) : SyncOutcome
    /** The car isn't accepting app data yet — wait, don't spin. */
    data class NotSwitchedOn(val reason: String?) : SyncOutcome
    /** The sync failed; [retryable] tells whether it is worth retrying. */
    data class Failed(val retryable: Boolean, val reason: String) : SyncOutcome
    /** Sync isn't wired up. */
    data object NotSetUp : SyncOutcome
}
