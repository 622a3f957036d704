/*
 * Serialized entry; its image and media ids each decode to null when their keys are absent.
 */
package com.pridaro.lothub.data.photos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EntryDto(
    @SerialName("image_id") val imageId: String? = null,
    @SerialName("media_id") val mediaId: Long? = null,
)
