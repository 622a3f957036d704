/*
 * Decodes a message record from JSON with kotlinx.serialization, mapping snake_case keys to
 * properties through SerialName.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id, body and created_at keys are required, while missing sender or acknowledgement keys
 * decode as null.
 */
@Serializable
data class PhotographerMessage(
    val id: String,
    val body: String,
    @SerialName("sent_by_name") val sentByName: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("acknowledged_at") val acknowledgedAt: String? = null
)
