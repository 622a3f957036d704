/*
 * Reads, inserts, updates and deletes a store's notes and contacts by building filtered REST URLs
 * and JSON bodies, then passing each request to one of three private helpers that run it on the
 * HubClient's HTTP client. Every public method is a suspend function that switches to
 * Dispatchers.IO first, so the blocking execute() calls in the helpers run there. Write methods
 * check their input and the session user before any request is made, and report local failures as
 * HttpError with code -1. Server failures come back as HttpError with the real status, and I/O
 * failures come back as NetworkError.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads and writes a store's notes and contact cards over the PostgREST API.
 */
class StoreNotesRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
) {

    /**
     * Shared by every JSON request body built in writeOne.
     */
    private val jsonMedia = "application/json".toMediaType()

    suspend fun notesFor(dealerId: Long): ApiResult<List<StoreNote>> = withContext(Dispatchers.IO) {
        // The query keeps rows whose dealer_id equals the argument and returns only NOTE_FIELDS.
        // It sorts by sort_order and then by title, so two notes that both have sort_order 1 come
        // back in alphabetical order.
        val url = "${hub.baseUrl}/rest/v1/store_notes?dealer_id=eq.$dealerId&select=$NOTE_FIELDS&order=sort_order.asc,title.asc"
        runReadList(url, StoreNote.serializer())
    }

    suspend fun contactsFor(dealerId: Long): ApiResult<List<StoreContact>> = withContext(Dispatchers.IO) {
        // Uses the same filter and ordering as notesFor, but limits columns to CONTACT_FIELDS and
        // breaks sort_order ties by name.
        val url = "${hub.baseUrl}/rest/v1/store_contacts?dealer_id=eq.$dealerId&select=$CONTACT_FIELDS&order=sort_order.asc,name.asc"
        runReadList(url, StoreContact.serializer())
    }

    // ── Notes ────────────────────────────────────────────────────────────

    suspend fun addNote(
        dealerId: Long,
        title: String,
        body: String,
        sortOrder: Int,
    ): ApiResult<StoreNote> = withContext(Dispatchers.IO) {
        // The title is trimmed before the empty check, so a title of only spaces is rejected and a
        // saved title has no surrounding whitespace.
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) {
            return@withContext ApiResult.HttpError(-1, "Give the note a title")
        }
        // Without a user id the call stops before any network request. Code -1 marks an error
        // produced here rather than an HTTP status.
        val userId = sessionIdentity.userId
            ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val name = sessionIdentity.fullName() ?: "Teammate"
        // A new note gets the same user in both the created_by and updated_by fields, so the
        // creator and the last editor start out equal.
        val payload = buildJsonObject {
            put("dealer_id", dealerId)
            put("title", cleanTitle)
            put("body", body.trim())
            put("sort_order", sortOrder)
            put("created_by", userId)
            put("created_by_name", name)
            put("updated_by", userId)
            put("updated_by_name", name)
        }.toString()
        writeOne("${hub.baseUrl}/rest/v1/store_notes", payload, StoreNote.serializer(), post = true)
    }

    suspend fun updateNote(
        id: String,
        title: String,
        body: String,
    ): ApiResult<StoreNote> = withContext(Dispatchers.IO) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) {
            return@withContext ApiResult.HttpError(-1, "Give the note a title")
        }
        val userId = sessionIdentity.userId
            ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val name = sessionIdentity.fullName() ?: "Teammate"
        // The patch body leaves out dealer_id, sort_order and the created_by fields, so an update
        // never changes those columns.
        val payload = buildJsonObject {
            put("title", cleanTitle)
            put("body", body.trim())
            put("updated_by", userId)
            put("updated_by_name", name)
        }.toString()
        // PATCH applies to whatever rows match this id filter. If no row matches, the server
        // returns no rows and writeOne reports an error.
        writeOne("${hub.baseUrl}/rest/v1/store_notes?id=eq.$id", payload, StoreNote.serializer(), post = false)
    }

    suspend fun deleteNote(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // runDelete checks only the status code, so a delete that matches no row still returns
        // Success.
        runDelete("${hub.baseUrl}/rest/v1/store_notes?id=eq.$id")
    }

    // ── Contacts ─────────────────────────────────────────────────────────

    suspend fun addContact(
        dealerId: Long,
        name: String,
        role: String,
        phone: String,
        email: String,
        note: String,
        sortOrder: Int,
    ): ApiResult<StoreContact> = withContext(Dispatchers.IO) {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            return@withContext ApiResult.HttpError(-1, "Give the contact a name")
        }
        // Both fields are checked raw with isBlank, so a phone made of spaces counts as missing.
        // One non-blank value is enough to pass.
        if (phone.isBlank() && email.isBlank()) {
            return@withContext ApiResult.HttpError(-1, "Add a phone number or an email")
        }
        val userId = sessionIdentity.userId
            ?: return@withContext ApiResult.HttpError(-1, "No active session")
        val author = sessionIdentity.fullName() ?: "Teammate"
        val payload = buildJsonObject {
            put("dealer_id", dealerId)
            put("name", cleanName)
            put("role", role.trim())
            put("phone", phone.trim())
            put("email", email.trim())
            put("note", note.trim())
            put("sort_order", sortOrder)
            put("created_by", userId)
            put("created_by_name", author)
            put("updated_by", userId)
            put("updated_by_name", author)
        }.toString()
        writeOne("${hub.baseUrl}/rest/v1/store_contacts", payload, StoreContact.serializer(), post = true)
    }

    suspend fun deleteContact(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // Behaves like deleteNote: any 2xx status counts as success, whether or not a row was
        // removed.
        runDelete("${hub.baseUrl}/rest/v1/store_contacts?id=eq.$id")
    }

    // ── HTTP helpers ─────────────────────────────────────────────────────

    /**
     * POST (insert) or PATCH (update) one row and decode the row the server
     * echoes back. An empty reply means nothing was saved and is reported
     * as an error, not as a success.
     */
    private fun <T> writeOne(
        url: String,
        payloadJson: String,
        serializer: KSerializer<T>,
        post: Boolean,
    ): ApiResult<T> {
        return try {
            val body = payloadJson.toRequestBody(jsonMedia)
            // The Prefer header asks the server to return the written row, which is what the
            // decoding below depends on.
            val base = Request.Builder()
                .url(url)
                .header("Content-Type", "application/json")
                .header("Prefer", "return=representation")
            // The post flag picks the HTTP method: true sends POST to insert, false sends PATCH to
            // update.
            val request = (if (post) base.post(body) else base.patch(body)).build()
            hub.client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    ApiResult.HttpError(response.code, "Server error (${response.code})")
                } else {
                    val rows = hub.json.decodeFromString(
                        ListSerializer(serializer),
                        raw.ifBlank { "[]" },
                    )
                    val first = rows.firstOrNull()
                    if (first != null) {
                        ApiResult.Success(first)
                    } else {
                        // A successful status with zero rows ends up here. For example, a PATCH
                        // whose filter matches no visible row returns [] with status 200.
                        ApiResult.HttpError(-1, "That did not save — you may not have access to this store")
                    }
                }
            }
        } catch (e: IOException) {
            // IOException is caught before the general Exception handler, so network failures stay
            // NetworkError. Other exceptions, such as JSON decode errors, become HttpError -1.
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    private fun runDelete(url: String): ApiResult<Unit> {
        return try {
            // A delete sends no body and doesn't read the reply, so only the status code decides
            // the result.
            val request = Request.Builder().url(url).delete().build()
            hub.client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    ApiResult.Success(Unit)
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

    /**
     * Works like writeOne but keeps every decoded row, so an empty list here counts as Success,
     * not an error.
     */
    private fun <T> runReadList(
        url: String,
        elementSerializer: KSerializer<T>,
    ): ApiResult<List<T>> {
        return try {
            val request = Request.Builder().url(url).get().build()
            hub.client.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    ApiResult.HttpError(response.code, "Server error (${response.code})")
                } else {
                    val rows = hub.json.decodeFromString(
                        ListSerializer(elementSerializer),
                        raw.ifBlank { "[]" },
                    )
                    ApiResult.Success(rows)
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    private companion object {
        /**
         * These lists are sent as the select parameter, so the response has only these columns,
         * and the decoded models must accept exactly these fields.
         */
        const val NOTE_FIELDS = "id,dealer_id,title,body,sort_order,created_by_name,updated_by_name,created_at,updated_at"
        const val CONTACT_FIELDS = "id,dealer_id,name,role,phone,email,note,sort_order"
    }
}
