package com.pridaro.lothub.data.staged

import kotlinx.serialization.Serializable

/**
 * Photos staged for a single vehicle posting.
 *
 * @param postingId Id of the vehicle posting the photos belong to.
 * @param dealerId Owning dealer, if known.
 */
@Serializable
data class VehicleStagedPhotos(
    val postingId: Long,
    val dealerId: Long? = null,
    val openedAt: Long,
    val photos: List<StagedPhoto> = emptyList(),
    // Where these photos are placed; defaults to "first".
    val placement: String = "first",
)
