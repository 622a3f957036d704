package com.pridaro.lothub.data.activity

import android.content.Context
import android.util.Log
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Queues photographer activity events in SharedPreferences and posts them in batches to the
 * hub. Every failure is fail-soft: events stay queued until a later flush succeeds.
 */
class ActivityTracker(
    context: Context,
    private val hub: HubClient,
    private val tokenStore: TokenStore,
    private val sessionIdentity: SessionIdentity,
    private val scope: CoroutineScope,
) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    private val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json".toMediaType()
    private val lock = Any()
    private val flushMutex = Mutex()

    /**
     * Records an event locally first, then schedules a best-effort flush and returns
     * immediately. The flush is routed through a [Mutex] (`flushMutex`) so two rapid calls
     * can't post the same queue concurrently.
     */
    fun track(eventType: String, storeId: Long?, postingId: String?) {
        try {
            enqueue(
                PendingActivityEvent(
                    eventType = eventType,
                    storeId = storeId,
                    postingId = postingId,
                    occurredAt = Instant.now().toString(),
                ),
            )
        } catch (e: Exception) {
            Log.w(TAG, "track() failed to enqueue — dropped (fail-soft)", e)
        }
        // Best-effort, non-blocking flush attempt. The local enqueue above has already
        // happened, so even if this flush never succeeds the event waits in the queue.
        flush()
    }

    /** Best-effort, non-blocking re-flush — safe to call from a periodic/lifecycle trigger. */
    fun flush() {
        // The try/catch only keeps `scope.launch` itself from propagating.
        try {
            scope.launch(Dispatchers.IO) {
                // Swallow inside the coroutine as well, so a failure there doesn't crash the
                // scope's thread.
                try {
                    // A second flush waits here rather than being skipped; it then re-reads the
                    // queue and finds only what the first one left.
                    flushMutex.withLock {
                        flushLocked()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "flush() failed — will retry later (fail-soft)", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "flush() could not be scheduled (fail-soft)", e)
        }
    }

    private fun flushLocked() {
        val pending = readQueue()
        // An empty queue skips the network call entirely.
        if (pending.isEmpty()) return
        // Without an authenticated rep there's no `rep_id` to attribute the batch to, and
        // without a token the POST can't be authorized. Both keep the whole queue buffered.
        val repId = sessionIdentity.userId ?: return
        if (tokenStore.accessToken.isNullOrBlank()) return
        val flushed = postBatch(repId, pending)
        // Removal goes by the IDs of the posted snapshot, not by clearing the key, so events
        // enqueued while the POST was in flight stay queued for the next flush.
        if (flushed) removeSent(pending.map { it.localId }.toSet())
    }

    private fun postBatch(repId: String, events: List<PendingActivityEvent>): Boolean {
        val rows = buildJsonArray {
            for (event in events) {
                addJsonObject {
                    put("rep_id", repId)
                    put("event_type", event.eventType)
                    // A null storeId or postingId is left out of the row instead of being sent as
                    // JSON null.
                    event.storeId?.let { put("store_id", it) }
                    event.postingId?.let { put("posting_id", it) }
                    put("occurred_at", event.occurredAt)
                }
            }
        }
        return try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/rest/v1/photographer_activity_events")
                .post(rows.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Prefer", "return=minimal")
                .build()
            // A non-2xx status also returns false, so the batch stays queued; use closes the
            // response body.
            hub.client.newCall(req).execute().use { resp ->
                resp.isSuccessful
            }
        } catch (e: Exception) {
            Log.w(TAG, "activity event POST failed — staying queued (fail-soft)", e)
            false
        }
    }

    private fun enqueue(event: PendingActivityEvent) {
        // Guards the read-modify-write of the stored list, since enqueue runs on the caller's
        // thread while removeSent runs on IO.
        synchronized(lock) {
            val current = readQueueLocked().toMutableList()
            current.add(event)
            // Cap the queue: drop the oldest entries on overflow.
            while (current.size > MAX_QUEUE) {
                // New events are appended at the end, so index 0 is the oldest; with MAX_QUEUE =
                // 500, the 501st add drops exactly one.
                current.removeAt(0)
                Log.w(TAG, "activity event queue overflow — dropped oldest entry")
            }
            writeQueueLocked(current)
        }
    }

    private fun removeSent(sentIds: Set<String>) {
        synchronized(lock) {
            val remaining = readQueueLocked().filterNot { it.localId in sentIds }
            writeQueueLocked(remaining)
        }
    }

    private fun readQueue(): List<PendingActivityEvent> = synchronized(lock) { readQueueLocked() }

    private fun readQueueLocked(): List<PendingActivityEvent> {
        val raw = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(PendingActivityEvent.serializer()),
                raw,
            )
        }.getOrElse {
            // Returning empty means the next write replaces the unreadable value, so queued events
            // in it are lost.
            Log.w(TAG, "activity event queue corrupt — resetting (fail-soft)", it)
            emptyList()
        }
    }

    private fun writeQueueLocked(events: List<PendingActivityEvent>) {
        runCatching {
            val encoded = json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(PendingActivityEvent.serializer()),
                events,
            )
            // apply() updates the in-memory prefs at once and writes to disk later, so the next
            // read under the lock already sees this list.
            prefs.edit().putString(KEY_QUEUE, encoded).apply()
        }.onFailure { Log.w(TAG, "activity event queue write failed (fail-soft)", it) }
    }

    private companion object {
        const val FILE_NAME = "lothub_activity_events"
        const val KEY_QUEUE = "pending_events"
        const val MAX_QUEUE = 500
        const val TAG = "ActivityTracker"
    }
}
