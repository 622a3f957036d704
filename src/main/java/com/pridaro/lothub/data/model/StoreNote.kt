package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A store note, optionally tied to a dealer via `dealer_id`.
 */
@Serializable
data class StoreNote(
    val id: String,
    @SerialName("dealer_id") val dealerId: Long? = null,
    val title: String,
    val body: String = "",
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("created_by_name") val createdByName: String? = null,
    @SerialName("updated_by_name") val updatedByName: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /** Whoever last edited the note, falling back to the creator. */
    val attribution: String? get() = updatedByName ?: createdByName
}
