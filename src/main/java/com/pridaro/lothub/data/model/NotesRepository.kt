/*
 * Reads and writes vehicle notes and note presets against `/rest/v1` endpoints on the hub's base
 * URL, running every public call on the IO dispatcher. Every read goes through runReadList, which
 * sends one GET, decodes a JSON array with the hub's Json instance and turns failures into
 * ApiResult variants. The bulk readers call it repeatedly with limit/offset paging until a page
 * comes back shorter than PAGE_SIZE. The bulk readers also return the first failed page at once,
 * discarding rows already gathered. Writes build their own requests: add posts a JSON object,
 * reads back the created row and then records an activity event, while deleteOwn sends a DELETE
 * filtered by id.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Per-vehicle notes, read and written through the hub's REST endpoints. */
class NotesRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val activityTracker: ActivityTracker,
) {
    /**
     * Content type for the JSON body that add posts.
     */
    private val jsonMedia = "application/json".toMediaType()

    /**
     * A single request with no limit or offset, so it returns whatever the server sends in one
     * response.
     */
    suspend fun listForPosting(postingId: Long): ApiResult<List<VehicleNote>> =
        withContext(Dispatchers.IO) {
            runReadList(
                buildString {
                    append(hub.baseUrl).append("/rest/v1/vehicle_notes")
                    append("?posting_id=eq.").append(postingId)
                    append("&select=id,author_id,author_name,body,created_at")
                    // Newest first.
                    append("&order=created_at.desc")
                },
                VehicleNote.serializer(),
            )
        }

    /** Active presets, in their configured sort order. */
    suspend fun getPresets(): ApiResult<List<NotePreset>> =
        withContext(Dispatchers.IO) {
            runReadList(
                buildString {
                    append(hub.baseUrl).append("/rest/v1/note_presets")
                    // Only presets whose active column is true are returned.
                    append("?active=eq.true")
                    append("&order=sort_order.asc")
                    append("&select=id,body")
                },
                NotePreset.serializer(),
            )
        }

    // ── bulk reads ──────────────────────────────────────────────────────────

    /**
     * All notes for [postingIds], queried in chunks of [IN_CHUNK] ids and paginated by
     * [PAGE_SIZE] rows. Notes without a posting id are dropped; the rest are grouped by
     * [VehicleNote.postingId], oldest first per posting.
     */
    suspend fun notesForPostings(postingIds: List<Long>): ApiResult<Map<Long, List<VehicleNote>>> =
        withContext(Dispatchers.IO) {
            // Removing duplicates keeps an id from being queried twice. An empty list returns an
            // empty map without any request.
            val ids = postingIds.distinct()
            if (ids.isEmpty()) return@withContext ApiResult.Success(emptyMap())
            val all = mutableListOf<VehicleNote>()
            // Each chunk is paged on its own, so 250 ids become chunks of 100, 100 and 50, each
            // read until it returns a short page.
            for (chunk in ids.chunked(IN_CHUNK)) {
                val list = chunk.joinToString(",")
                var offset = 0
                // The loop stops only on a page smaller than PAGE_SIZE. With 2500 matching rows it
                // reads offsets 0, 1000 and 2000 and stops after the 500-row page. An exact
                // multiple of 1000 costs one extra request that returns nothing.
                while (true) {
                    val result = runReadList(
                        buildString {
                            append(hub.baseUrl).append("/rest/v1/vehicle_notes")
                            append("?posting_id=in.(").append(list).append(")")
                            append("&select=id,author_id,author_name,body,created_at,posting_id")
                            // The id tie-break gives rows with equal created_at a fixed order, so
                            // offset pages neither skip nor repeat them.
                            append("&order=created_at.asc,id.asc")
                            append("&limit=").append(PAGE_SIZE).append("&offset=").append(offset)
                        },
                        VehicleNote.serializer(),
                    )
                    // Any failure ends the whole call, and rows from earlier chunks and pages are
                    // dropped.
                    when (result) {
                        is ApiResult.Success -> {
                            all.addAll(result.data)
                            if (result.data.size < PAGE_SIZE) break
                            offset += PAGE_SIZE
                        }
                        is ApiResult.HttpError -> return@withContext result
                        is ApiResult.NetworkError -> return@withContext result
                    }
                }
            }
            // The `!!` cannot throw because null posting ids were filtered out just before.
            // groupBy keeps encounter order and sortedBy is stable, so notes with equal createdAt
            // stay in ascending id order.
            ApiResult.Success(
                all.filter { it.postingId != null }
                    .groupBy { it.postingId!! }
                    .mapValues { (_, notes) -> notes.sortedBy { it.createdAt } },
            )
        }

    /**
     * The most recent note per posting for [dealerId], read from `vehicle_notes` newest
     * first across all of the dealer's notes and paginated by [PAGE_SIZE] rows.
     */
    suspend fun latestNotePerPosting(dealerId: Long): ApiResult<Map<Long, VehicleNote>> =
        withContext(Dispatchers.IO) {
            // Maps posting id to its newest note. A posting's entry is written once and never
            // replaced.
            val seen = mutableMapOf<Long, VehicleNote>()
            var offset = 0
            while (true) {
                val result = runReadList(
                    buildString {
                        append(hub.baseUrl).append("/rest/v1/vehicle_notes")
                        append("?dealer_id=eq.").append(dealerId)
                        // Unlike the other reads, this one also selects source.
                        append("&select=id,author_id,author_name,body,created_at,posting_id,source")
                        // Newest-first; stable tie-break on id.
                        append("&order=created_at.desc,id.desc")
                        append("&limit=").append(PAGE_SIZE).append("&offset=").append(offset)
                    },
                    VehicleNote.serializer(),
                )
                when (result) {
                    is ApiResult.Success -> {
                        // Rows without a posting id are skipped and never enter the map.
                        for (n in result.data) {
                            val pid = n.postingId ?: continue
                            // Newest-first, so the first one seen per posting IS the latest.
                            if (pid !in seen) seen[pid] = n
                        }
                        // Every note the dealer has is read, not just one per posting, so the
                        // request count grows with the dealer's total note count.
                        if (result.data.size < PAGE_SIZE) break
                        offset += PAGE_SIZE
                    }
                    is ApiResult.HttpError -> return@withContext result
                    is ApiResult.NetworkError -> return@withContext result
                }
            }
            ApiResult.Success(seen)
        }

    /** Distinct posting ids that have any note for [dealerId], paginated by [PAGE_SIZE] rows. */
    suspend fun postingIdsWithNotes(dealerId: Long): ApiResult<Set<Long>> =
        postingIdsWithNotesSince(dealerId, null)

    /**
     * Distinct posting ids that have a note created at/after [sinceIso] for [dealerId]
     * (ISO-8601), or any note with a null [sinceIso], paginated by [PAGE_SIZE] rows.
     */
    suspend fun postingIdsWithNotesSince(dealerId: Long, sinceIso: String?): ApiResult<Set<Long>> =
        withContext(Dispatchers.IO) {
            // Encoding matters because an ISO offset such as `+02:00` would otherwise have its `+`
            // read as a space in the query string.
            val encoded = sinceIso?.let { URLEncoder.encode(it, "UTF-8") }
            val result = mutableSetOf<Long>()
            var offset = 0
            while (true) {
                val page = runReadList(
                    buildString {
                        append(hub.baseUrl).append("/rest/v1/vehicle_notes")
                        append("?dealer_id=eq.").append(dealerId)
                        // With a null sinceIso the filter is left out, so notes of any age count.
                        if (encoded != null) append("&created_at=gte.").append(encoded)
                        append("&select=posting_id")
                        // Ordering by posting_id keeps the offset pages stable. Repeats collapse
                        // in the set, so three notes on posting 7 add just one entry.
                        append("&order=posting_id.asc")
                        append("&limit=").append(PAGE_SIZE).append("&offset=").append(offset)
                    },
                    PostingIdRow.serializer(),
                )
                when (page) {
                    is ApiResult.Success -> {
                        page.data.forEach { result += it.postingId }
                        if (page.data.size < PAGE_SIZE) break
                        offset += PAGE_SIZE
                    }
                    is ApiResult.HttpError -> return@withContext page
                    is ApiResult.NetworkError -> return@withContext page
                }
            }
            ApiResult.Success(result)
        }

    suspend fun add(dealerId: Long, postingId: Long, body: String): ApiResult<VehicleNote> =
        withContext(Dispatchers.IO) {
            // A blank or whitespace-only body is rejected locally with code -1 and nothing is
            // sent.
            val trimmed = body.trim()
            if (trimmed.isEmpty()) return@withContext ApiResult.HttpError(-1, "Empty note")
            // Without a user id no request is made. The author name falls back to "Teammate" when
            // fullName is null.
            val me = sessionIdentity.getUserId()
                ?: return@withContext ApiResult.HttpError(-1, "No active session")
            val author = sessionIdentity.fullName() ?: "Teammate"
            val payload = buildJsonObject {
                put("dealer_id", dealerId)
                put("posting_id", postingId)
                put("author_id", me)
                put("author_name", author)
                put("body", trimmed)
            }
            try {
                val url = "${hub.baseUrl}/rest/v1/vehicle_notes"
                val request = Request.Builder()
                    .url(url)
                    .post(payload.toString().toRequestBody(jsonMedia))
                    .header("Content-Type", "application/json")
                    // Ask PostgREST to echo the created row back.
                    .header("Prefer", "return=representation")
                    .build()
                // `use` closes the response on every path, including the early return below.
                hub.client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (response.isSuccessful) {
                        // A blank body decodes as an empty list, which then produces the "Empty
                        // response" error instead of a decoding failure.
                        val rows = hub.json.decodeFromString(
                            ListSerializer(VehicleNote.serializer()),
                            body.ifBlank { "[]" },
                        )
                        val note = rows.firstOrNull()
                            ?: return@withContext ApiResult.HttpError(-1, "Empty response")
                        // Successful add only — metadata is posting id, never the note text.
                        activityTracker.track("note_add", dealerId, postingId.toString())
                        ApiResult.Success(note)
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

    /** Delete a note by id; requires an active session. */
    suspend fun deleteOwn(id: String): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            // Only the presence of a session is checked here, and the request itself filters by id
            // alone.
            if (sessionIdentity.getUserId() == null) {
                return@withContext ApiResult.HttpError(-1, "No active session")
            }
            val url = "${hub.baseUrl}/rest/v1/vehicle_notes?id=eq.$id"
            try {
                val request = Request.Builder().url(url).delete().build()
                // Any 2xx status counts as success, and the response body is never read.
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
     * Blocks on execute(), so it relies on callers already being on Dispatchers.IO. A non-2xx
     * status yields HttpError with that status. IOException yields NetworkError, and any other
     * exception, including a decoding error, yields HttpError with code -1. A blank body is read
     * as an empty array.
     */
    private fun <T> runReadList(url: String, elementSerializer: KSerializer<T>): ApiResult<List<T>> {
        return try {
            val request = Request.Builder().url(url).get().build()
            hub.client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    ApiResult.Success(
                        hub.json.decodeFromString(
                            ListSerializer(elementSerializer),
                            body.ifBlank { "[]" },
                        ),
                    )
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

    private companion object {
        /**
         * Used both as the page limit and as the short-page threshold that ends each paging loop.
         */
        const val PAGE_SIZE = 1000
        /** Posting ids per `in.()` filter request. */
        const val IN_CHUNK = 100
    }
}
