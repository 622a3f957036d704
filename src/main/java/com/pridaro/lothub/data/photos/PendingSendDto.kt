/*
 * Serializable JSON form of a pending photo send, which PendingSendStore converts to and from its
 * model and stores in SharedPreferences.
 */
package com.pridaro.lothub.data.photos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored JSON missing any key still decodes.
 */
@Serializable
internal data class PendingSendDto(
    @SerialName("send_id") val sendId: String = "",
    val signature: String = "",
    val entries: List<PendingEntryDto> = emptyList(),
    @SerialName("uploaded_ids") val uploadedIds: List<String> = emptyList(),
    @SerialName("reserved_at_ms") val reservedAtMillis: Long = 0L,
)
