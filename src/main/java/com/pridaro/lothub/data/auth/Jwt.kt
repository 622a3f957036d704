package com.pridaro.lothub.data.auth

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val jwtJson = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

/** The access token's JWT `sub` claim, or null if absent, blank or unreadable. */
fun jwtSub(accessToken: String?): String? {
    if (accessToken.isNullOrBlank()) return null
    return try {
        val parts = accessToken.split('.')
        if (parts.size < 2) return null
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
        jwtJson.parseToJsonElement(payload).jsonObject["sub"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}

/** The access token's JWT `email` claim, or null if absent, blank or unreadable. */
fun jwtEmail(accessToken: String?): String? {
    if (accessToken.isNullOrBlank()) return null
    return try {
        val parts = accessToken.split('.')
        if (parts.size < 2) return null
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
        jwtJson.parseToJsonElement(payload).jsonObject["email"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}
