package com.pridaro.lothub.data.staged

/**
 * Outcome of a store-scoped clear, so a caller can tell "there was nothing to clear"
 * apart from "the clear failed".
 *
 *  - [cleared] -- rosters actually dropped.
 *  - [hadError] -- an unreadable entry was found (left behind, not destroyed), the single
 *    commit failed (every removal is discarded), or the sweep itself failed. Check it even
 *    when [cleared] is 0.
 */
data class StoreClearResult(
    val cleared: Int = 0,
    val hadError: Boolean = false,
)
