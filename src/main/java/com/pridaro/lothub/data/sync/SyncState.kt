package com.pridaro.lothub.data.sync

/**
 * The state the UI renders sync status from.
 */
enum class SyncState {
    IDLE,
    QUEUED,
    UPLOADING,
    SYNCED,
    NEEDS_ATTENTION,
    /**
     * Kept apart from NEEDS_ATTENTION so the UI can render waiting, not failure.
     */
    WAITING_NOT_SWITCHED_ON,
}
