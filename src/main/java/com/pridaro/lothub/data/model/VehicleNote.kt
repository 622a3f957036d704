package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A note on a vehicle (`vehicle_notes`); `source` is "dealer" for notes the dealership wrote. */
@Serializable
data class VehicleNote(
    val id: String,
    @SerialName("author_id") val authorId: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("posting_id") val postingId: Long? = null,
    val source: String? = null,
)
