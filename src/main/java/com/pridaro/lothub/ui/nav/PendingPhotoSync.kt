package com.pridaro.lothub.ui.nav

import com.pridaro.lothub.AppContainer

/**
 * Enqueues an immediate car sync for each vehicle that has photos pending.
 */
internal class PendingPhotoSync(
    private val photoPending: Set<Long>,
    private val container: AppContainer,
) {
    /**
     * Each id in the set is enqueued once; an empty set enqueues nothing.
     */
    suspend fun enqueuePending() {
        for (vehicleId in photoPending) container.carSyncQueue.enqueueNow(vehicleId)
    }
}
