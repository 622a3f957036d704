/*
 * Per-group counts of sync hub rows.
 */
package com.pridaro.lothub.ui.sync

data class SyncHubSummary(
    val synced: Int,
    val inProgress: Int,
    val waiting: Int,
    val needsAttention: Int,
) {
    /**
     * Recomputed on each read as the sum of the four counts, so 2, 1, 0 and 3 give 6.
     */
    val total: Int get() = synced + inProgress + waiting + needsAttention
}
