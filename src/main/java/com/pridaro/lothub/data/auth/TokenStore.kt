package com.pridaro.lothub.data.auth

import android.content.Context
import androidx.core.content.edit
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The signed-in user's hub session, kept in private preferences. */
class TokenStore(context: Context) {
    /** A stored session: access [token], its refresh token and when it expires (epoch seconds). */
    data class Session(val token: String, val refreshToken: String, val expiresAt: Long)

    private val prefs = context.getSharedPreferences("hub_session", Context.MODE_PRIVATE)

    fun hasSession(): Boolean = current() != null

    fun save(token: TokenResponse) {
        val expiresAt = token.expiresAt ?: (System.currentTimeMillis() / 1000 + token.expiresIn)
        prefs.edit {
            putString(KEY_ACCESS, token.accessToken)
            putString(KEY_REFRESH, token.refreshToken)
            putLong(KEY_EXPIRES_AT, expiresAt)
        }
    }

    fun clear() = prefs.edit { clear() }

    fun current(): Session? {
        val token = prefs.getString(KEY_ACCESS, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH, null) ?: return null
        return Session(token, refresh, prefs.getLong(KEY_EXPIRES_AT, 0L))
    }

    @get:JvmName("accessTokenValue")
    val accessToken: String? get() = current()?.token

    fun getAccessToken(): String? = accessToken

    /** An access token that is valid for at least another minute, refreshed first if needed; null with no session. */
    suspend fun ensureFresh(hub: HubClient): String? = withContext(Dispatchers.IO) {
        val session = current() ?: return@withContext null
        if (session.expiresAt - System.currentTimeMillis() / 1000 > 60) session.token
        else hub.refresh(session.token)
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
