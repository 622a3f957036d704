/*
 * Serializable pair of an email and password, with the property names used as its serialized field
 * names.
 */
package com.pridaro.lothub.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class PasswordGrant(val email: String, val password: String)
