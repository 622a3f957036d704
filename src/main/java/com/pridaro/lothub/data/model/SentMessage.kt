package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A sent message with its sender name and acknowledgement time, if any.
 */
@Serializable
data class SentMessage(
    val id: String,
    @SerialName("to_user_id") val toUserId: String,
    val body: String,
    @SerialName("sent_by_name") val sentByName: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("acknowledged_at") val acknowledgedAt: String? = null,
)
