package com.pridaro.lothub.data.sync

/**
 * Per-item delivery tally for a posting-sync session. [total] is every item in the session; [settled] is the ones
 * already resolved. `settled == total` means the whole record is done.
 */
data class SyncRecordCounts(val total: Int, val settled: Int)
