package com.pridaro.lothub.data.sync

/**
 * Result of purging a sync queue. [removedIds] is the set of rows the purge removed.
 *
 * [hadError] is `true` if the purge ran into an error; such a purge must not be rendered as a settled/empty queue.
 */
data class SyncClearResult(val removedIds: Set<Long> = emptySet(), val hadError: Boolean = false)
