/*
 * Mirrors the locally staged photo list of each posting into two hub REST tables: one record row
 * per posting and one item row per photo. Posting ids wait in a pending set kept in uiPrefs.
 * enqueueAndSync and flushPending each launch a pass on scope, serialized by syncMutex. A pass
 * calls syncOne for each pending id, which reads the local store, looks up vehicle details,
 * upserts the record and then replaces its items. clearForStore dequeues postings and deletes
 * their records under the same mutex, and fetchHubCount reads a stored photo_count back.
 */
package com.pridaro.lothub.data.staged

import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Hub sync for staged_photo_records / staged_photo_record_items. on_conflict=created_by,posting_id means one row per creator/posting.
class StagedRecordRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val stagedStore: StagedPhotoStore,
    private val vehiclesRepository: VehiclesRepository,
    private val uiPrefs: UiPrefs,
    private val scope: CoroutineScope,
) {

    private val jsonMedia = "application/json".toMediaType()
    /**
     * Only one locked block runs at a time, so a flush pass and a clearForStore deletion never
     * interleave their requests.
     */
    private val syncMutex = Mutex()
    /**
     * Holds ids enqueued while a pass may be running. It is a concurrent set because callers add
     * to it while the IO coroutine removes from it.
     */
    private val requeuedIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    // Queue up postingId for sync, then flush the queue in the background.
    fun enqueueAndSync(postingId: Long) {
        // If a pass is inside syncOne for this id, this entry stops that pass from dequeuing it,
        // so the newer photo list is pushed by the pass launched below.
        requeuedIds.add(postingId)
        uiPrefs.markPendingHubSync(postingId)
        // Each call launches its own coroutine, and they wait on the mutex, so quick repeated
        // calls run several passes one after another.
        scope.launch(Dispatchers.IO) {
            syncMutex.withLock { flushPendingLocked() }
        }
    }

    // Returns at once. The flush runs in the background, guarded by syncMutex.
    fun flushPending() {
        scope.launch(Dispatchers.IO) {
            syncMutex.withLock { flushPendingLocked() }
        }
    }

    // Dequeue the given postings from the pending-hub-sync set so we don't
    // resurrect them, then delete their hub records in the background.
    fun clearForStore(postingIds: Set<Long>): StoreClearResult {
        // Only the local dequeue sets this flag. The hub deletions run later and their outcome is
        // not reported.
        var failed = false
        try {
            // An exception ends the loop, so ids after the failing one stay pending.
            postingIds.forEach { uiPrefs.clearPendingHubSync(it) }
        } catch (_: Exception) {
            failed = true
        }
        // An empty set launches nothing and returns a count of 0.
        if (postingIds.isNotEmpty()) {
            scope.launch(Dispatchers.IO) {
                syncMutex.withLock {
                    postingIds.forEach { postingId ->
                        deleteRecordFor(postingId)
                    }
                }
            }
        }
        return StoreClearResult(postingIds.size, failed)
    }

    // Best-effort delete of the hub record for one posting id. Errors are ignored.
    private fun deleteRecordFor(postingId: Long) {
        try {
            // The filter matches every record row with this posting_id, whatever its created_by.
            val req = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/staged_photo_records?posting_id=eq.$postingId")
                .delete()
                .header("Prefer", "return=minimal")
                .build()
            // use closes the response; its status is not checked.
            hub.client.newCall(req).execute().use { }
        } catch (_: Exception) {
        }
    }

    private suspend fun flushPendingLocked() {
        val pending = uiPrefs.pendingHubSyncIds
        for (postingId in pending) {
            // The id is removed before syncing, so only an enqueue that arrives during syncOne can
            // put it back and block the clear below.
            requeuedIds.remove(postingId)
            // The id is dequeued only on success with no fresh enqueue. A false result leaves it
            // pending for the next pass.
            if (syncOne(postingId) && !requeuedIds.contains(postingId)) {
                uiPrefs.clearPendingHubSync(postingId)
            }
        }
    }

    // Pushes one posting by its staged photo list to hub. True means we are done with posting id so dequeue it. False means keep it for next pass.
    private suspend fun syncOne(postingId: Long): Boolean {
        val local = stagedStore.get(postingId)
        // A missing store entry counts as an empty list, so the id is dropped.
        val photos = local?.photos.orEmpty()
        if (photos.isEmpty()) return true // nothing left to sync. Drop that entry.

        val userId = sessionIdentity.userId ?: return false // no session so keep it

        // The store id comes from the vehicle's dealerId first, then the local dealerId. On a
        // failed lookup it stays local and vin stays null.
        var storeId: Long? = local?.dealerId
        var vin: String? = null
        when (val res = vehiclesRepository.getVehicle(postingId)) {
            is ApiResult.Success -> res.data?.let { v ->
                storeId = v.dealerId ?: local?.dealerId
                // A blank vin becomes null, so the body leaves it out.
                vin = v.vin?.takeIf { it.isNotBlank() }
            }
            else -> {
                // keep the fallbacks above
            }
        }

        // A null result (HTTP error, no row, or an exception) keeps the posting pending.
        val recordId = upsertRecord(postingId, vin, storeId, userId, photos.size) ?: return false
        return replaceItems(recordId, photos)
    }

    private fun upsertRecord(
        postingId: Long, vin: String?, storeId: Long?, userId: String, photoCount: Int,
    ): String? {
        val body = buildJsonArray {
            addJsonObject {
                // posting_id is sent as a JSON string, while store_id and photo_count are numbers.
                put("posting_id", postingId.toString())
                vin?.let { put("vin", it) }
                storeId?.let { put("store_id", it) }
                put("created_by", userId)
                put("status", "staged")
                put("photo_count", photoCount)
                // The timestamp is refreshed on every attempt, in ISO-8601 UTC.
                put("updated_at", Instant.now().toString())
            }
        }.toString()
        return try {
            // With on_conflict and merge-duplicates, a repeat push updates the creator's existing
            // row. return=representation with select=id sends back that row's id.
            val req = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/staged_photo_records?on_conflict=created_by,posting_id&select=id")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Prefer", "resolution=merge-duplicates,return=representation")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return null
                // A blank body parses as an empty list, so the result is null instead of a decode
                // error.
                val rows = hub.json.decodeFromString(ListSerializer(RecordIdRow.serializer()), text.ifBlank { "[]" })
                rows.firstOrNull()?.id
            }
        } catch (_: Exception) { null }
    }

    private fun replaceItems(recordId: String, photos: List<StagedPhoto>): Boolean {
        // wipe existing items for the record. Then insert the local photo list.
        val deleted = try {
            val del = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/staged_photo_record_items?record_id=eq.$recordId")
                .delete()
                .build()
            hub.client.newCall(del).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
        // If the delete fails, nothing is inserted and the posting retries. The record row has
        // already been updated by then.
        if (!deleted) return false
        // syncOne returns before reaching here with an empty list, so this branch only guards
        // other callers.
        if (photos.isEmpty()) {
            return true
        }
        val body = buildJsonArray {
            photos.forEachIndexed { index, photo ->
                addJsonObject {
                    put("record_id", recordId)
                    // seq follows the local list order, so three photos get 0, 1 and 2.
                    put("seq", index)
                    // A mediaId of 42 gives the filename "42.jpg".
                    put("filename", "${photo.mediaId}.jpg")
                    put("media_id", photo.mediaId.toString())
                    // importedAt is read as epoch milliseconds.
                    put("captured_at", Instant.ofEpochMilli(photo.importedAt).toString())
                }
            }
        }.toString()
        return try {
            val ins = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/staged_photo_record_items")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
            // If this insert fails after the delete succeeded, the record has no items until a
            // later pass succeeds.
            hub.client.newCall(ins).execute().use { it.isSuccessful }
        } catch (_: Exception) { false }
    }

    // Cross check the hub staged count for one posting. Runs on Dispatchers.IO.
    suspend fun fetchHubCount(postingId: Long): ApiResult<Int?> = withContext(Dispatchers.IO) {
        // If several creators have rows for the posting, limit=1 returns the count of just one of
        // them.
        val url = "${hub.baseUrl}/rest/v1/staged_photo_records?posting_id=eq.$postingId&select=photo_count&limit=1"
        try {
            val req = Request.Builder().url(url).get().build()
            hub.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    val rows = hub.json.decodeFromString(ListSerializer(RecordCountRow.serializer()), text.ifBlank { "[]" })
                    // Success(null) means no row exists, which is distinct from a stored count of
                    // 0.
                    ApiResult.Success(rows.firstOrNull()?.photoCount)
                } else {
                    ApiResult.HttpError(resp.code, "Server error (${resp.code})")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            // Errors that are not IO, such as a JSON decode failure, are reported as HttpError
            // with code -1.
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    /**
     * Decodes only the id column that select=id asks for.
     */
    @Serializable
    private data class RecordIdRow(val id: String)

    /**
     * photo_count defaults to 0 when the field is absent from a row.
     */
    @Serializable
    private data class RecordCountRow(
        @SerialName("photo_count") val photoCount: Int = 0,
    )
}
