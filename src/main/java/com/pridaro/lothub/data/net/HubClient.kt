package com.pridaro.lothub.data.net

import com.pridaro.lothub.BuildConfig
import com.pridaro.lothub.data.auth.RefreshGrant
import com.pridaro.lothub.data.auth.TokenResponse
import com.pridaro.lothub.data.auth.TokenStore
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The gateway to the hub (the backend): auth at /auth/v1, tables and RPCs at /rest/v1, edge
 * functions at /functions/v1, storage at /storage/v1. [client] sends the signed-in user's access
 * token unless the caller set its own Authorization header, and on a 401 refreshes the session
 * once (or takes the token another call refreshed) and retries; a refused refresh clears the session.
 */
class HubClient(private val tokenStore: TokenStore) {
    val baseUrl: String = BuildConfig.HUB_URL.trimEnd('/')

    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val bareClient = OkHttpClient()

    val client: OkHttpClient = bareClient.newBuilder()
        .addInterceptor(Interceptor { chain -> authorize(chain) })
        .build()

    /** A client without the user session (no bearer, no refresh), for the password grant. */
    fun bare(): OkHttpClient = bareClient

    private fun authorize(chain: Interceptor.Chain): Response {
        val current = tokenStore.accessToken
        val request = chain.request().let {
            if (it.header("Authorization") == null && current != null) it.withBearer(current) else it
        }
        val response = chain.proceed(request)
        val sent = request.header("Authorization")?.removePrefix("Bearer ")
        if (response.code != 401 || sent == null) return response
        // A caller's header may carry a token that has been refreshed since: retry with the current one.
        val fresh = refresh(sent) ?: return response
        response.close()
        return chain.proceed(request.withBearer(fresh))
    }

    private fun Request.withBearer(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()

    /**
     * Refreshes the session whose access token is [stale] and returns the new access token, or
     * null when there is none. Another thread's refresh of the same token is reused.
     */
    @Synchronized
    internal fun refresh(stale: String): String? {
        val current = tokenStore.current() ?: return null
        if (current.token != stale) return current.token
        val body = json.encodeToString(RefreshGrant.serializer(), RefreshGrant(current.refreshToken))
        val request = Request.Builder()
            .url("$baseUrl/auth/v1/token?grant_type=refresh_token")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            bareClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val token = json.decodeFromString(TokenResponse.serializer(), response.body?.string().orEmpty())
                    tokenStore.save(token)
                    token.accessToken
                } else {
                    if (response.code in 400..499 && response.code != 429) tokenStore.clear()
                    null
                }
            }
        } catch (e: IOException) {
            null
        }
    }
}
