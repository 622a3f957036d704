/*
 * Reads and edits the current user's rows in the key_list_items REST table, using the shared
 * HubClient's OkHttp client and JSON decoder. Every public suspend function switches to
 * Dispatchers.IO and builds a URL whose query string filters the rows. All but setCollected first
 * look up the user id from SessionIdentity. Apart from add, each one passes its request to
 * runReadList or runWriteNoBody, which turn the response into an ApiResult. A successful add or
 * remove of a single posting is also reported to ActivityTracker.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * `/rest/v1/key_list_items` — the signed-in user's "keys" (curated shortlist).
 * Calls pass `user_id=eq.<me>` explicitly so they only touch the current
 * user's rows.
 *
 * Adds are idempotent: `add()` treats a `409 conflict` response as success.
 */
class KeyListRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val activityTracker: ActivityTracker,
) {
    /**
     * Shared by add and setCollected for their JSON request bodies.
     */
    private val jsonMedia = "application/json".toMediaType()

    suspend fun list(): ApiResult<List<KeyListItem>> = withContext(Dispatchers.IO) {
        // With no session this returns HttpError with code -1 before any request is made; the
        // other user-scoped methods follow the same pattern.
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        // Each item embeds its related vehicles row, and created_at.asc returns the oldest keys
        // first.
        val select = "id,collected,created_at,posting_id,vehicles(posting_id,stock_number,year,make,model,dealer_id,thumbnail_url,photo_count,trim)"
        val url = "${hub.baseUrl}/rest/v1/key_list_items" +
            "?user_id=eq.$me&select=$select&order=created_at.asc"
        runReadList(url, KeyListItem.serializer())
    }

    /** Cheap membership check — just the posting ids. */
    suspend fun membershipIds(): ApiResult<Set<Long>> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val url = "${hub.baseUrl}/rest/v1/key_list_items?user_id=eq.$me&select=posting_id"
        // Rows are reduced to a set, so duplicate posting ids collapse into one; error results are
        // returned as they are.
        when (val r = runReadList(url, PostingIdRow.serializer())) {
            is ApiResult.Success -> ApiResult.Success(r.data.map { it.postingId }.toSet())
            is ApiResult.HttpError -> r
            is ApiResult.NetworkError -> r
        }
    }

    suspend fun add(postingId: Long): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        // The body is built by string templating: the user id is quoted as a string, and postingId
        // is written as a bare number.
        val bodyJson = """{"user_id":"$me","posting_id":$postingId}"""
        try {
            val request = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/key_list_items")
                .post(bodyJson.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
            hub.client.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        // Only a fresh insert is tracked, so repeating an add that hits 409
                        // records no event.
                        activityTracker.track("key_add", null, postingId.toString())
                        ApiResult.Success(Unit)
                    }
                    response.code == 409 -> ApiResult.Success(Unit)  // Conflict → already in the keys.
                    else -> ApiResult.HttpError(response.code, "Server error (${response.code})")
                }
            }
        } catch (e: IOException) {
            // IOException is caught before the general Exception, so transport failures become
            // NetworkError while anything else becomes HttpError(-1) carrying the message.
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    suspend fun remove(postingId: Long): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val url = "${hub.baseUrl}/rest/v1/key_list_items?user_id=eq.$me&posting_id=eq.$postingId"
        // The DELETE is filtered by both user and posting id; a delete that matches no rows still
        // counts as success whenever the server answers with a 2xx status.
        val result = runWriteNoBody(Request.Builder().url(url).delete().build())
        if (result is ApiResult.Success) {
            // Tracked only after a successful delete.
            activityTracker.track("key_remove", null, postingId.toString())
        }
        result
    }

    suspend fun setCollected(id: String, collected: Boolean): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // Unlike the other writes, this needs no session lookup; the row is chosen by its id
        // alone, the id field from KeyListItem.
        val url = "${hub.baseUrl}/rest/v1/key_list_items?id=eq.$id"
        val bodyJson = """{"collected":$collected}"""
        val request = Request.Builder()
            .url(url)
            .patch(bodyJson.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .header("Prefer", "return=minimal")
            .build()
        runWriteNoBody(request)
    }

    /** Removes the user's collected keys. */
    suspend fun clearCollected(): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        // One request deletes every row of this user that has collected=true.
        val url = "${hub.baseUrl}/rest/v1/key_list_items?user_id=eq.$me&collected=eq.true"
        runWriteNoBody(Request.Builder().url(url).delete().build())
    }

    /**
     * Bulk delete. [onlyCollected] restricts to collected rows. Runs one
     * delete per chunk of [BULK_CHUNK] distinct posting ids and stops at the
     * first failure.
     */
    suspend fun removeMany(postingIds: Collection<Long>, onlyCollected: Boolean): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
            // Empty input returns success without a request, but only after the session check, so
            // a missing session is still reported.
            if (postingIds.isEmpty()) return@withContext ApiResult.Success(Unit)
            // Example: 95 ids containing 5 duplicates become 90 distinct ids, which split into
            // chunks of 40, 40 and 10, giving three DELETEs. Chunks deleted before a failure stay
            // deleted, and the failing result is returned.
            for (chunk in postingIds.distinct().chunked(BULK_CHUNK)) {
                val url = "${hub.baseUrl}/rest/v1/key_list_items" +
                    "?user_id=eq.$me${if (onlyCollected) "&collected=eq.true" else ""}" +
                    "&posting_id=in.(${chunk.joinToString(",")})"
                when (val r = runWriteNoBody(Request.Builder().url(url).delete().build())) {
                    is ApiResult.Success -> Unit
                    else -> return@withContext r
                }
            }
            ApiResult.Success(Unit)
        }

    /** Empties the user's whole keys list. */
    suspend fun clearAll(): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val me = sessionIdentity.getUserId() ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val url = "${hub.baseUrl}/rest/v1/key_list_items?user_id=eq.$me"
        // Same user filter as list with no other condition, so every key row of the user is
        // deleted.
        runWriteNoBody(Request.Builder().url(url).delete().build())
    }

    private fun <T> runReadList(url: String, elementSerializer: KSerializer<T>): ApiResult<List<T>> =
        try {
            val request = Request.Builder().url(url).get().build()
            hub.client.newCall(request).execute().use { response ->
                val s = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    // A blank body is read as an empty list.
                    ApiResult.Success(hub.json.decodeFromString(ListSerializer(elementSerializer), s.ifBlank { "[]" }))
                } else {
                    // The error body is read but not included in the message.
                    ApiResult.HttpError(response.code, "Server error (${response.code})")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }

    private fun runWriteNoBody(request: Request): ApiResult<Unit> =
        try {
            // Only the status code decides the result; the body is never read.
            hub.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) ApiResult.Success(Unit)
                else ApiResult.HttpError(response.code, "Server error (${response.code})")
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }

    private companion object {
        /**
         * Keeps the id list in each bulk-delete URL bounded.
         */
        const val BULK_CHUNK = 40  // id count per bulk-delete request
    }
}
