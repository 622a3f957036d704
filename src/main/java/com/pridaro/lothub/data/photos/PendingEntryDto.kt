/*
 * Holds one pending entry in a form kotlinx.serialization can encode and decode, with snake_case
 * JSON keys mapped to properties.
 */
package com.pridaro.lothub.data.photos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so JSON lacking a key still decodes: position becomes 0 and the ids
 * null.
 */
@Serializable
internal data class PendingEntryDto(
    val position: Int = 0,
    @SerialName("image_id") val imageId: String? = null,
    @SerialName("internal_id") val internalId: String? = null,
    @SerialName("media_id") val mediaId: Long? = null,
    @SerialName("content_key") val contentKey: String? = null,
)
