/*
 * Kotlinx-serialized holder of entries, a local signature and deleted ids; absent keys decode as
 * empty values.
 */
package com.pridaro.lothub.data.photos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ArrangementDto(
    val entries: List<EntryDto> = emptyList(),
    @SerialName("local_signature") val localSignature: String = "",
    val deleted: List<String> = emptyList(),
)
