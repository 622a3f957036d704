/*
 * Represents one decoded session whose opened_at and finished_at keys are both required and stay
 * unparsed strings.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MySessionRow(
    @SerialName("opened_at")
    val openedAt: String,
    @SerialName("finished_at")
    val finishedAt: String,
)
