/*
 * Signs a user in and out and changes their password through an HTTP auth service, returning an
 * ApiResult instead of letting exceptions escape. Each network method moves to Dispatchers.IO,
 * builds a JSON request with HubClient's serializer and runs the call synchronously. A successful
 * signIn stores the token in TokenStore. changePassword later reads that token for both the
 * account email and the Bearer header, so it needs an earlier sign-in.
 */
package com.pridaro.lothub.data.auth

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AuthRepository(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
) {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun hasSession(): Boolean = tokenStore.hasSession()

    suspend fun signIn(email: String, password: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only the email is trimmed; the password is sent exactly as typed.
            val body = hub.json.encodeToString(PasswordGrant.serializer(), PasswordGrant(email.trim(), password))
            val request = Request.Builder()
                .url("${hub.baseUrl}/auth/v1/token?grant_type=password")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            hub.bare().newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // The token is saved only after the body parses; a 2xx with unparseable JSON
                    // throws here and ends as HttpError(-1, ...) below, leaving the store
                    // untouched.
                    val token = hub.json.decodeFromString(TokenResponse.serializer(), responseBody)
                    tokenStore.save(token)
                    ApiResult.Success(Unit)
                } else {
                    ApiResult.HttpError(response.code, describeAuthError(response.code, responseBody))
                }
            }
        } catch (e: java.io.IOException) {
            // IOException is caught before the general Exception, so connection and timeout
            // failures become NetworkError, while parsing and other failures become HttpError with
            // code -1.
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    fun signOut() = tokenStore.clear()

    /**
     * Changes the signed-in user's password. Verifies [currentPassword] by
     * signing in again with the account's email, then updates the password
     * via the user endpoint.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val email = jwtEmail(tokenStore.accessToken)
            // A null or blank email stops here with no request sent.
            if (email.isNullOrBlank()) {
                return@withContext ApiResult.HttpError(
                    -1, "Could not verify your account. Please sign out and sign in again.",
                )
            }

            // 1) Verify the current password.
            verifyCurrentPassword(email, currentPassword)?.let { return@withContext it }

            // 2) Update the password to the new one.
            val token = tokenStore.accessToken
            // The token is read again after verification; a null or blank one yields 401 without
            // calling the update endpoint.
            if (token.isNullOrBlank()) {
                return@withContext ApiResult.HttpError(401, "Your session has expired. Please sign in again.")
            }
            try {
                val body = hub.json.encodeToString(
                    UpdateUserPasswordRequest.serializer(),
                    UpdateUserPasswordRequest(newPassword),
                )
                val request = Request.Builder()
                    .url("${hub.baseUrl}/auth/v1/user")
                    .put(body.toRequestBody(jsonMedia))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer $token")
                    .build()
                // Unlike the password grants, this call goes through hub.client and carries the
                // Bearer header set above.
                hub.client.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        ApiResult.Success(Unit)
                    } else {
                        ApiResult.HttpError(response.code, describeUpdatePasswordError(response.code, responseBody))
                    }
                }
            } catch (e: java.io.IOException) {
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                ApiResult.HttpError(-1, e.message ?: "Unexpected error")
            }
        }

    /**
     * Returns null when the password grant succeeds, so the caller continues. Any non-2xx answer
     * is reported as 401 "Current password is incorrect." whatever the server's code was. The
     * token from this grant is never read or saved, so the stored session stays as it was.
     */
    private fun verifyCurrentPassword(email: String, currentPassword: String): ApiResult<Unit>? {
        return try {
            val body = hub.json.encodeToString(PasswordGrant.serializer(), PasswordGrant(email, currentPassword))
            val request = Request.Builder()
                .url("${hub.baseUrl}/auth/v1/token?grant_type=password")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()
            hub.bare().newCall(request).execute().use { response ->
                if (response.isSuccessful) null
                else ApiResult.HttpError(401, "Current password is incorrect.")
            }
        } catch (e: java.io.IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    private fun describeAuthError(code: Int, payload: String): String {
        val err = runCatching {
            hub.json.decodeFromString(AuthError.serializer(), payload)
        }.getOrNull()
        // The first non-null of errorDescription, msg and error wins; a body that fails to parse
        // leaves msg null.
        val msg = err?.errorDescription ?: err?.msg ?: err?.error
        // Codes 400 and 401 ignore the parsed message: a 400 with any body yields "Wrong email or
        // password", while a 500 whose body has only msg = "down" yields "down".
        return when (code) {
            400, 401 -> "Wrong email or password"
            else -> if (msg.isNullOrBlank()) "Something went wrong. Please try again." else msg
        }
    }

    private fun describeUpdatePasswordError(code: Int, payload: String): String {
        val err = runCatching {
            hub.json.decodeFromString(AuthError.serializer(), payload)
        }.getOrNull()
        val msg = err?.errorDescription ?: err?.msg ?: err?.error
        return when (code) {
            // Only 401 has fixed text here; a 400 from the update shows the server's message or
            // the generic fallback.
            401 -> "Your session has expired. Please sign in again."
            else -> if (msg.isNullOrBlank()) "Something went wrong. Please try again." else msg
        }
    }
}
