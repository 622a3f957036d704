/*
 * Serializable snapshot of one dealer's photos grouped by posting id; the totals are getters
 * without backing fields, so they are recomputed on each read and not serialized.
 */
package com.pridaro.lothub.data.photolib

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreManifest(
  @SerialName("dealer_id") val dealerId: Long,
  @SerialName("synced_at") val syncedAt: Long = 0L,
  val cars: Map<Long, List<LocalPhoto>> = emptyMap(),
) {
  val totalPhotos: Int get() = cars.values.sumOf { it.size }
  val totalCars: Int get() = cars.size
  val totalBytes: Long get() = cars.values.sumOf { photos -> photos.sumOf { it.bytes } }
  /**
   * Returns a new list sorted by position, leaving the stored order as is; an unknown posting id
   * gives an empty list.
   */
  fun photosForCar(postingId: Long): List<LocalPhoto> =
    cars[postingId]?.sortedBy { it.position } ?: emptyList()
}
