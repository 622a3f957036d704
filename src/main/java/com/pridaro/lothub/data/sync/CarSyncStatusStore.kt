/*
 * Keeps one sync-status record per posting ID, holding them in memory as a StateFlow map and
 * persisting each as a JSON string under a prefixed key in a private SharedPreferences file. A
 * second in-memory map holds in-flight progress. Every mark method goes through update, which
 * takes the shared lock, reads the current record or a default one, applies a copy transform,
 * writes it and publishes a new map. Bulk removals take the same lock and trim both maps. The file
 * is read only once, at construction.
 */
package com.pridaro.lothub.data.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Persists per-listing sync status (SharedPreferences + kotlinx JSON) and exposes it
 * as a [StateFlow].
 */
class CarSyncStatusStore(
    context: Context,
    fileName: String = FILE_NAME,
) : SyncProgressSink {
    private val prefs = context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()
    /**
     * loadAll runs during construction and reads prefs and json, so this line must stay below
     * their declarations or it would see them uninitialized.
     */
    private val _statuses = MutableStateFlow(loadAll())
    val statuses: StateFlow<Map<Long, CarSyncStatus>> = _statuses.asStateFlow()

    // In-flight progress, separate from the persisted status. Never touches
    // SharedPreferences.
    private val _progress = MutableStateFlow<Map<Long, CarSyncProgress>>(emptyMap())
    val progress: StateFlow<Map<Long, CarSyncProgress>> = _progress.asStateFlow()

    /**
     * Reads the snapshot without the lock and returns null for an unknown ID, whereas update
     * substitutes a default CarSyncStatus.
     */
    fun get(postingId: Long): CarSyncStatus? = _statuses.value[postingId]

    fun setProgress(postingId: Long, progress: CarSyncProgress) {
        synchronized(lock) {
            // Builds a new map instead of mutating, so collectors get a fresh value; the lock
            // keeps concurrent read-modify-write calls from dropping each other's entries.
            _progress.value = _progress.value + (postingId to progress)
        }
    }

    fun clearProgress(postingId: Long) {
        synchronized(lock) {
            if (_progress.value.containsKey(postingId)) {
                _progress.value = _progress.value - postingId
            }
        }
    }

    /**
     * The sink methods delegate, so progress from the sink and from direct calls lands in the same
     * map.
     */
    override fun report(postingId: Long, progress: CarSyncProgress) = setProgress(postingId, progress)

    override fun clear(postingId: Long) = clearProgress(postingId)

    fun markQueued(
        postingId: Long,
        signature: String,
        dealerId: Long? = null,
    ) {
        // A null dealerId keeps the existing owner rather than erasing it, so clearForStore can
        // still match the record.
        update(postingId) {
            it.copy(
                state = SyncState.QUEUED,
                updatedAt = now(),
                lastError = null,
                enqueuedSignature = signature,
                dealerId = dealerId ?: it.dealerId,
                // Fresh queue: reset the retry budget.
                attempts = 0,
            )
        }
    }

    /** Bumps and returns the upload-attempt counter. */
    fun incrementAttempts(postingId: Long): Int {
        // The lambda runs synchronously inside update, so next is set before the return; stored
        // attempts 2 becomes 3 and 3 is returned.
        var next = 0
        update(postingId) {
            next = it.attempts + 1
            it.copy(attempts = next)
        }
        return next
    }

    fun markUploading(postingId: Long) {
        update(postingId) { it.copy(state = SyncState.UPLOADING, updatedAt = now()) }
    }

    fun markSynced(
        postingId: Long,
        signature: String,
    ) {
        update(postingId) {
            it.copy(
                state = SyncState.SYNCED,
                updatedAt = now(),
                lastError = null,
                enqueuedSignature = signature,
                syncedSignature = signature,
                // Reset so a later edit starts the retry budget fresh.
                attempts = 0,
            )
        }
    }

    fun markNeedsAttention(
        postingId: Long,
        reason: String,
    ) {
        update(postingId) { it.copy(state = SyncState.NEEDS_ATTENTION, updatedAt = now(), lastError = reason) }
    }

    /** Records the WAITING_NOT_SWITCHED_ON state with an optional [reason]. */
    fun markWaitingNotSwitchedOn(
        postingId: Long,
        reason: String?,
    ) {
        update(postingId) { it.copy(state = SyncState.WAITING_NOT_SWITCHED_ON, updatedAt = now(), lastError = reason) }
    }

    fun markRetrying(
        postingId: Long,
        reason: String,
    ) {
        // Returns the record to QUEUED but, unlike markQueued, keeps attempts and
        // enqueuedSignature.
        update(postingId) { it.copy(state = SyncState.QUEUED, updatedAt = now(), lastError = reason) }
    }

    fun recordChange(
        postingId: Long,
        change: SyncChangeSummary,
    ) {
        // Touches only lastChange; state and updatedAt stay as they were.
        update(postingId) { it.copy(lastChange = change) }
    }

    /**
     * Resets the sync ledger for one store. Removes only records
     * positively owned by [dealerId]; legacy records without a dealer owner are
     * removed only when their posting ID is present in [fallbackPostingIds], so a
     * second configured store cannot erase another store's status. Returns removed IDs
     * and whether durable storage failed.
     */
    fun clearForStore(
        dealerId: Long,
        fallbackPostingIds: Set<Long>,
    ): SyncClearResult =
        synchronized(lock) {
            // failed is set by a throwing remove, a throwing loop or commit returning false; the
            // in-memory maps are trimmed either way and the flag reports the outcome.
            var failed = false
            val toRemove = mutableSetOf<Long>()
            val editor = prefs.edit()
            runCatching {
                for ((postingId, status) in _statuses.value) {
                    val belongsToDealer = status.dealerId == dealerId
                    // With dealerId 7: a record owned by 7 is removed, one owned by 9 is kept even
                    // if listed in fallbackPostingIds, and an ownerless one is removed only if
                    // listed.
                    val legacyForDealer = status.dealerId == null && postingId in fallbackPostingIds
                    if (belongsToDealer || legacyForDealer) {
                        runCatching { editor.remove(key(postingId)) }.onFailure { failed = true }
                        toRemove += postingId
                    }
                }
                // commit writes synchronously and reports success, unlike the apply used by
                // update.
                if (!editor.commit()) failed = true
            }.onFailure { failed = true }
            if (toRemove.isNotEmpty()) {
                _statuses.value = _statuses.value - toRemove
                _progress.value = _progress.value - toRemove
            }
            SyncClearResult(toRemove, failed)
        }

    /**
     * Evicts old SYNCED records; every other state, and any record lacking a usable
     * timestamp, is kept. [olderThanMs] is the age threshold; [now] is injectable.
     * Returns the number of records removed.
     */
    fun pruneSettled(
        olderThanMs: Long,
        now: Long = now(),
    ): Int =
        synchronized(lock) {
            // Example: now 1,000,000 and olderThanMs 600,000 give cutoff 400,000; a SYNCED record
            // at 300,000 is removed, one at 500,000 kept, and one at 0 always kept.
            val cutoff = now - olderThanMs
            val victims =
                _statuses.value.filterValues { status ->
                    status.state == SyncState.SYNCED &&
                        status.updatedAt > 0 &&
                        status.updatedAt < cutoff
                }.keys
            // synchronized is inline, so this returns 0 from pruneSettled directly.
            if (victims.isEmpty()) return 0
            // Exceptions and the commit result are discarded; the in-memory maps are pruned
            // regardless.
            runCatching {
                val editor = prefs.edit()
                victims.forEach { editor.remove(key(it)) }
                editor.commit()
            }
            _statuses.value = _statuses.value - victims
            _progress.value = _progress.value - victims
            victims.size
        }

    /** Total and settled record counts. */
    fun counts(): SyncRecordCounts {
        // A single snapshot read keeps total and settled consistent with each other.
        val map = _statuses.value
        return SyncRecordCounts(total = map.size, settled = map.count { it.value.state == SyncState.SYNCED })
    }

    private fun update(
        postingId: Long,
        transform: (CarSyncStatus) -> CarSyncStatus,
    ) {
        synchronized(lock) {
            val current = _statuses.value[postingId] ?: CarSyncStatus()
            val next = transform(current)
            // An equal result skips both the write and the republish, for example recordChange
            // with an equal summary.
            if (next == current) return@update
            runCatching {
                // apply persists asynchronously; encode or write exceptions are swallowed while
                // memory is still updated.
                prefs.edit().putString(key(postingId), json.encodeToString(CarSyncStatus.serializer(), next)).apply()
            }
            _statuses.value = _statuses.value + (postingId to next)
        }
    }

    private fun loadAll(): Map<Long, CarSyncStatus> {
        val out = HashMap<Long, CarSyncStatus>()
        runCatching {
            // Keys without the prefix or with a non-numeric suffix are skipped, undecodable values
            // are dropped, and unknown JSON fields are ignored.
            for (keyName in prefs.all.keys) {
                val postingId = postingIdFromKey(keyName) ?: continue
                val raw = prefs.getString(keyName, null) ?: continue
                runCatching { json.decodeFromString(CarSyncStatus.serializer(), raw) }
                    .getOrNull()
                    ?.let { out[postingId] = it }
            }
        }
        return out
    }

    private fun key(postingId: Long) = KEY_PREFIX + postingId

    private fun postingIdFromKey(prefKey: String): Long? {
        val suffix = prefKey.removePrefix(KEY_PREFIX)
        // removePrefix returns the input unchanged when the prefix is absent: "car_42" gives 42,
        // "car_x" gives null, "other" gives null.
        if (suffix == prefKey) return null
        return suffix.toLongOrNull()
    }

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val FILE_NAME = "lothub_sync"
        const val KEY_PREFIX = "car_"
    }
}
