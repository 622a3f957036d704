/*
 * Serializable capture state for one posting.
 */
package com.pridaro.lothub.data.capture

import kotlinx.serialization.Serializable

/**
 * Zero shootingWindowStart means no shooting window is open.
 */
@Serializable
data class CaptureSession(
    val postingId: Long,
    val dealerId: Long? = null,
    val openedAt: Long,
    val shootingWindowStart: Long = 0L,
    val active: Boolean = false,
)
