package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One team member row. */
@Serializable
data class TeamMember(
    @SerialName("user_id") val userId: String,
    @SerialName("full_name") val fullName: String? = null,
    val role: String? = null,
    val active: Boolean = false,
)
