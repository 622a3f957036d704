/*
 * Serializable holder for one refresh token, written under the serialized field name
 * refresh_token.
 */
package com.pridaro.lothub.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshGrant(@SerialName("refresh_token") val refreshToken: String)
