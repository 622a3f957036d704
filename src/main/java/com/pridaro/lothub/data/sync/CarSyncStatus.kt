/*
 * Records one car's sync state, error, signatures, last change, dealer and attempt count as a
 * serializable value.
 */
package com.pridaro.lothub.data.sync

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing fields decode to an idle status with zero attempts.
 */
@Serializable
data class CarSyncStatus(
    val state: SyncState = SyncState.IDLE,
    val updatedAt: Long = 0L,
    val lastError: String? = null,
    val syncedSignature: String? = null,
    val enqueuedSignature: String? = null,
    val lastChange: SyncChangeSummary? = null,
    val dealerId: Long? = null,
    val attempts: Int = 0
)
