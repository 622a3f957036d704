/*
 * Decodes a profile row whose full_name and role keys may be absent, leaving them null.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    @SerialName("full_name") val fullName: String? = null,
    val role: String? = null
)
