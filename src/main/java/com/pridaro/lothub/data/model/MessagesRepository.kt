/*
 * Reads and acknowledges a user's office messages with direct table requests, and lists recipients
 * and sends messages through the admin-api Edge Function. Each public method moves to the IO
 * dispatcher and returns an ApiResult instead of throwing. Table reads share runReadList, and
 * admin actions share adminApi, which unwraps the reply's ok/data/error envelope. The user id from
 * SessionIdentity scopes every table query; recipients is the only method that carries on without
 * one. All requests use hub.client, whose interceptor adds the bearer token and retries once with
 * a refreshed token after a 401.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Office messages (`/rest/v1/photographer_messages`): a phone reads and acknowledges the
 * messages sent to its user; an admin lists the team and sends through `admin-api`
 * (`list_team_members`, `send_message`), which stamps the sender server-side.
 */
class MessagesRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val tokenStore: TokenStore,
) {
    private val jsonMedia = "application/json".toMediaType()

    /** The signed-in user's unacknowledged messages, oldest first. */
    suspend fun unreadForMe(): ApiResult<List<PhotographerMessage>> = withContext(Dispatchers.IO) {
        // Without a user id no request is made; code -1 marks this as a local failure, not a
        // server reply.
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val url = "${hub.baseUrl}/rest/v1/photographer_messages" +
            "?to_user_id=eq.$me&acknowledged_at=is.null" +
            "&select=id,body,sent_by_name,created_at,acknowledged_at&order=created_at.asc"
        runReadList(url, PhotographerMessage.serializer())
    }

    /** Marks one of the signed-in user's messages as seen ("Got it"). */
    suspend fun acknowledge(messageId: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        // Instant.toString gives an ISO-8601 UTC timestamp from the phone's clock, not the
        // server's.
        val body = buildJsonObject { put("acknowledged_at", Instant.now().toString()) }.toString()
        // Filtering on both id and to_user_id limits the PATCH to a row addressed to this user.
        // Only the status is checked, not how many rows changed, so an id that matches nothing is
        // not reported as an error.
        val request = Request.Builder()
            .url("${hub.baseUrl}/rest/v1/photographer_messages?id=eq.$messageId&to_user_id=eq.$me")
            .patch(body.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .header("Prefer", "return=minimal")
            .build()
        try {
            hub.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) ApiResult.Success(Unit)
                else ApiResult.HttpError(response.code, "Server error (${response.code})")
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    /** Active team members other than the signed-in user, as the server orders them. */
    suspend fun recipients(): ApiResult<List<TeamMember>> = withContext(Dispatchers.IO) {
        // A null id here does not stop the call; the filter then drops only inactive members and
        // any whose id is also null.
        val me = sessionIdentity.getUserId()
        when (val r = adminApi(buildJsonObject { put("action", "list_team_members") })) {
            is ApiResult.Success -> try {
                val all = hub.json.decodeFromJsonElement(ListSerializer(TeamMember.serializer()), r.data)
                ApiResult.Success(all.filter { it.active && it.userId != me })
            } catch (e: Exception) {
                ApiResult.HttpError(-1, "bad_response")
            }
            is ApiResult.HttpError -> r
            is ApiResult.NetworkError -> r
        }
    }

    /** Sends [body] to [toUserId]. */
    suspend fun send(toUserId: String, body: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val payload = buildJsonObject {
            put("action", "send_message")
            put("to_user_id", toUserId)
            put("body", body)
        }
        // The reply's data is discarded; success only means the envelope had ok true and a data
        // field.
        when (val r = adminApi(payload)) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.HttpError -> r
            is ApiResult.NetworkError -> r
        }
    }

    /** Messages the signed-in user sent, newest first, with their read receipts. */
    suspend fun sent(): ApiResult<List<SentMessage>> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val url = "${hub.baseUrl}/rest/v1/photographer_messages" +
            "?sent_by=eq.$me&select=id,to_user_id,body,sent_by_name,created_at,acknowledged_at" +
            "&order=created_at.desc"
        runReadList(url, SentMessage.serializer())
    }

    /**
     * POSTs [payload] to the `admin-api` Edge Function with the caller's JWT and returns the
     * envelope's `data`. An `error` field fails the call even on a 2xx reply.
     */
    private fun adminApi(payload: JsonObject): ApiResult<JsonElement> {
        // The stored token is not refreshed here. An expired one draws a 401, and the client's
        // interceptor refreshes it and retries, because it reads the token from the header this
        // request sets.
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 and no request is made.
        if (token.isNullOrBlank()) return ApiResult.HttpError(401, "unauthenticated")
        return try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/admin-api")
                .post(payload.toString().toRequestBody(jsonMedia))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                // A body that is not JSON, or not a JSON object, leaves parsed null and is handled
                // like an empty reply.
                val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
                val ok = (parsed?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                val data = parsed?.get("data")
                when {
                    // The error field is checked first, so it fails even a 2xx: 200 with
                    // {"error":"forbidden"} gives HttpError(200, "forbidden").
                    !resp.isSuccessful || errField != null -> ApiResult.HttpError(resp.code, errField ?: "server_error")
                    !ok || data == null -> ApiResult.HttpError(resp.code, "server_error")
                    else -> ApiResult.Success(data)
                }
            }
        } catch (e: IOException) {
            // IOException is caught before the general branch, so connection failures stay
            // NetworkError rather than HttpError(-1).
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    private fun <T> runReadList(url: String, elementSerializer: KSerializer<T>): ApiResult<List<T>> =
        try {
            val request = Request.Builder().url(url).get().build()
            hub.client.newCall(request).execute().use { response ->
                val s = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A blank 2xx body counts as an empty list. A decoding failure lands in the
                    // general Exception branch, with the serializer's message as the error text.
                    ApiResult.Success(hub.json.decodeFromString(ListSerializer(elementSerializer), s.ifBlank { "[]" }))
                } else {
                    ApiResult.HttpError(response.code, "Server error (${response.code})")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
}
