package com.pridaro.lothub.data.video

import kotlinx.serialization.Serializable

/**
 * All clips staged for a single vehicle/posting.
 */
@Serializable
data class VehicleStagedVideoClips(
    val postingId: Long,
    val dealerId: Long? = null,
    val qualityName: String? = null,
    val openedAt: Long,
    val clips: List<StagedVideoClip> = emptyList(),
)
