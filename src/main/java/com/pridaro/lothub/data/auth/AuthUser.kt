package com.pridaro.lothub.data.auth

import kotlinx.serialization.Serializable

/** A user record with its id and optional email. */
@Serializable
data class AuthUser(
    val id: String,
    val email: String? = null,
)
