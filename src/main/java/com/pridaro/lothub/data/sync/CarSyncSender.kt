package com.pridaro.lothub.data.sync

/**
 * Contract for syncing a car's current state.
 */
interface CarSyncSender {
    /** Syncs the car's current state. */
    suspend fun sync(postingId: Long): SyncOutcome
}
