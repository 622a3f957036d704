/*
 * Represents one decoded car record, mapping snake_case JSON keys onto camelCase properties.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing store_id decodes as null and a missing photo_count as zero.
 */
@Serializable
data class MyCarRow(
    val id: String,
    @SerialName("store_id")
    val storeId: Long? = null,
    @SerialName("photo_count")
    val photoCount: Int = 0,
    @SerialName("created_at")
    val createdAt: String,
)
