package com.pridaro.lothub.data.video

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.pridaro.lothub.BuildConfig
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Offline-tolerant, fail-SOFT diagnostics capture for the video importer.
 *
 * Records one structured event per import/retry pass — the clip candidates found, their
 * metadata, and what was done with each (imported / already-present / failed + reason) — and
 * POSTs them to `video_import_events`.
 *
 * Capture is PURELY ADDITIVE. Every I/O operation is wrapped so that no exception here can ever
 * propagate to the caller — a diagnostics failure must NEVER affect the import itself. All public
 * entry points are void and internally fail-soft by design.
 *
 * Storage: SharedPreferences via `applicationContext`, capped at [MAX_QUEUE] entries
 * (oldest evicted). A pass enqueues its event, then flushes fire-and-forget on [scope].
 */
class VideoImportDiagnostics(
    context: Context,
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val scope: CoroutineScope,
) {

    companion object {
        private const val TAG = "VideoImportDiag"
        /** SharedPreferences file holding the pending event queue. */
        const val FILE_NAME = "lothub_video_import_diagnostics"
        private const val KEY_QUEUE = "queue"
        /** Hard cap on queued events; oldest entries are evicted past this ceiling. */
        private const val MAX_QUEUE = 100
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * ignoreUnknownKeys lets stored events with extra fields still decode; encodeDefaults sends
     * default fields such as attempt = 1.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val jsonMedia = "application/json".toMediaType()
    private val lock = Any()
    private val flushMutex = Mutex()

    /** A single clip candidate's outcome within a pass. */
    @Serializable
    data class ClipOutcome(
        val media_id: Long,
        val size_bytes: Long? = null,
        val mime: String? = null,
        val date_taken_ms: Long = 0,
        val date_added_sec: Long = 0,
        val outcome: String,
        val reason: String? = null,
        val attempt: Int = 1,
    )

    /** A queued event awaiting (re)delivery. */
    @Serializable
    private data class PendingEvent(
        val localId: String,
        val store_id: Long? = null,
        val posting_id: String? = null,
        val window_start: String? = null,
        val found_count: Int = 0,
        val imported_count: Int = 0,
        val already_present_count: Int = 0,
        val failed_count: Int = 0,
        val clips: List<ClipOutcome> = emptyList(),
        val app_version: String? = null,
        val pass: String? = null,
        val occurred_at: String,
    )

    /**
     * Outgoing row: leaves out localId and adds rep_id, which is resolved only at send time.
     */
    @Serializable
    private data class RowOut(
        val rep_id: String,
        val store_id: Long? = null,
        val posting_id: String? = null,
        val window_start: String? = null,
        val found_count: Int,
        val imported_count: Int,
        val already_present_count: Int,
        val failed_count: Int,
        val clips: List<ClipOutcome>,
        val app_version: String? = null,
        val pass: String? = null,
        val occurred_at: String,
    )

    /**
     * Records one import-attempt pass. Fail-soft: any failure building or enqueuing the event is
     * logged and swallowed — this method NEVER throws. Afterwards schedules a fire-and-forget
     * flush on the IO dispatcher; a transient network failure leaves the row queued for the next
     * pass.
     */
    fun recordPass(
        storeId: Long?,
        postingId: Long,
        windowStartMillis: Long,
        foundCount: Int,
        importedCount: Int,
        alreadyPresentCount: Int,
        failedCount: Int,
        clips: List<ClipOutcome>,
        pass: String,
    ) {
        try {
            val event = PendingEvent(
                localId = UUID.randomUUID().toString(),
                store_id = storeId,
                posting_id = postingId.toString(),
                window_start = runCatching { Instant.ofEpochMilli(windowStartMillis).toString() }.getOrNull(),
                found_count = foundCount,
                imported_count = importedCount,
                already_present_count = alreadyPresentCount,
                failed_count = failedCount,
                clips = clips,
                app_version = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                pass = pass,
                occurred_at = Instant.now().toString(),
            )
            // Enqueue comes before the flush below so this pass's event is part of the batch it
            // sends.
            enqueue(event)
        } catch (e: Exception) {
            Log.w(TAG, "recordPass failed to enqueue — dropped (fail-soft)", e)
        }

        // Fire-and-forget flush; it has its own guards.
        flush()
    }

    /**
     * Drains the pending queue (oldest first) in one batch POST, removing successfully-sent rows.
     * Serialized via [flushMutex] so only one flush runs at a time.
     * Fire-and-forget: NEVER throws — any exception is logged and swallowed.
     */
    fun flush() {
        try {
            scope.launch(Dispatchers.IO) {
                try {
                    // Without the mutex, two overlapping flushes could read the same snapshot and
                    // post the same rows twice.
                    flushMutex.withLock {
                        val pending = readQueue()
                        if (pending.isEmpty()) return@withLock
                        // With no user id nothing is sent and the queue is kept for a later flush.
                        val repId = sessionIdentity.getUserId() ?: return@withLock
                        val sent = postBatch(repId, pending)
                        if (sent) {
                            // Ids come from the snapshot that was posted, not a fresh read, so
                            // events enqueued while the POST was in flight stay queued for the
                            // next flush.
                            val sentIds = pending.map { it.localId }.toSet()
                            removeSent(sentIds)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "flush failed — staying queued (fail-soft)", e)
                }
            }
        } catch (e: Exception) {
            // Covers launch failing to schedule, so flush never throws to the caller.
            Log.w(TAG, "flush could not be scheduled (fail-soft)", e)
        }
    }

    /**
     * Synchronously POSTs [events] as a JSON array. Returns true on a 2xx response. If the
     * payload cannot be encoded, the batch is dropped from the queue. Runs inside [scope]'s IO
     * launch, so blocking IO here is safe.
     */
    private fun postBatch(repId: String, events: List<PendingEvent>): Boolean {
        val payload = runCatching {
            val rows = events.map {
                RowOut(
                    rep_id = repId,
                    store_id = it.store_id,
                    posting_id = it.posting_id,
                    window_start = it.window_start,
                    found_count = it.found_count,
                    imported_count = it.imported_count,
                    already_present_count = it.already_present_count,
                    failed_count = it.failed_count,
                    clips = it.clips,
                    app_version = it.app_version,
                    pass = it.pass,
                    occurred_at = it.occurred_at,
                )
            }
            json.encodeToString(
                ListSerializer(RowOut.serializer()),
                rows,
            )
        }.getOrElse { e ->
            Log.w(TAG, "diagnostics payload encode failed — dropping batch (fail-soft)", e)
            // Drops the whole batch so one row that cannot be encoded does not block every later
            // flush.
            removeSent(events.map { it.localId }.toSet())
            return false
        }
        return try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/video_import_events")
                .post(payload.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
            // use closes the response; isSuccessful is true only for 2xx codes.
            hub.client.newCall(req).execute().use { r -> r.isSuccessful }
        } catch (e: Exception) {
            // Leave the events queued for the next pass.
            Log.w(TAG, "diagnostics POST failed — staying queued (fail-soft)", e)
            false
        }
    }

    // ---- durable bounded queue ----

    private fun enqueue(event: PendingEvent) {
        // The queue is a read-modify-write of one string, so enqueue and removeSent share this
        // lock to avoid overwriting each other's changes.
        synchronized(lock) {
            val current = readQueueLocked().toMutableList()
            current.add(event)
            // Drops from the front, the oldest entry. With 100 queued, adding one gives 101, index
            // 0 is removed and 100 remain.
            while (current.size > MAX_QUEUE) {
                current.removeAt(0)
                Log.w(TAG, "diagnostics queue overflow — dropped oldest entry")
            }
            writeQueueLocked(current)
        }
    }

    private fun removeSent(sentIds: Set<String>) {
        synchronized(lock) {
            // Re-reads under the lock and filters by id, so only the posted rows go and a
            // concurrent enqueue between snapshot and removal is kept.
            val remaining = readQueueLocked().filter { it.localId !in sentIds }
            writeQueueLocked(remaining)
        }
    }

    private fun readQueue(): List<PendingEvent> = synchronized(lock) { readQueueLocked() }

    private fun readQueueLocked(): List<PendingEvent> {
        val raw = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(PendingEvent.serializer()), raw)
        } catch (e: Throwable) {
            // Corrupt queue must never break capture — reset it.
            Log.w(TAG, "diagnostics queue corrupt — resetting (fail-soft)", e)
            // Returns empty without clearing storage; the corrupt string is replaced at the next
            // write.
            emptyList()
        }
    }

    private fun writeQueueLocked(events: List<PendingEvent>) {
        try {
            val encoded = json.encodeToString(ListSerializer(PendingEvent.serializer()), events)
            // apply() updates the in-memory prefs at once and writes to disk in the background, so
            // the next read under the lock sees this list.
            prefs.edit().putString(KEY_QUEUE, encoded).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "diagnostics queue write failed (fail-soft)", e)
        }
    }
}
