package com.pridaro.lothub.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The hub's reply to the password and refresh grants: the session. */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    @SerialName("expires_at") val expiresAt: Long? = null,
    @SerialName("token_type") val tokenType: String? = null,
    val user: AuthUser? = null,
)

/** The body of `PUT /auth/v1/user` that sets a new password. */
@Serializable
data class UpdateUserPasswordRequest(val password: String)

/** An error body from the hub's auth endpoints. */
@Serializable
data class AuthError(
    @SerialName("error_description") val errorDescription: String? = null,
    val msg: String? = null,
    val error: String? = null,
)
