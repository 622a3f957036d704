package com.pridaro.lothub.data.sync

/**
 * Pushes transient [CarSyncProgress] into whatever presents it. Keeping the sink behind this small interface keeps the
 * *reporting* vs *executing* split testable.
 */
interface SyncProgressSink {
    /** Reports the progress for [postingId]. */
    fun report(postingId: Long, progress: CarSyncProgress)

    /** Clears any progress for [postingId]. */
    fun clear(postingId: Long)
}
