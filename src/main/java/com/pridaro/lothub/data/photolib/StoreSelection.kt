package com.pridaro.lothub.data.photolib

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A selected dealer store with its per-store status and counts. */
@Serializable
data class StoreSelection(
    @SerialName("dealer_id") val dealerId: Long,
    val name: String = "",
    val status: SelectionStatus = SelectionStatus.PENDING,
    val cars: Int = 0,
    val photos: Int = 0,
    val bytes: Long = 0,
    @SerialName("last_error") val lastError: String? = null,
    @SerialName("allow_cellular") val allowCellular: Boolean = false,
    @SerialName("updated_at") val updatedAt: Long = 0,
)
