/*
 * Decodes one key entry from JSON. The nested "vehicles" object may be absent, and "collected"
 * defaults to false.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyListItem(
    val id: String,
    val collected: Boolean = false,
    @SerialName("created_at") val createdAt: String,
    @SerialName("posting_id") val postingId: Long,
    @SerialName("vehicles") val vehicle: Vehicle? = null
)
