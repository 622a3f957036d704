package com.pridaro.lothub.data.photolib

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Persisted record of cars whose cover image is stale, keyed by dealer:
 *
 *   dealerId -> { postingId -> expected coverImageId }
 *
 * Each dealer's entries are stored as one JSON record in a private prefs
 * file under the key "stale_<dealerId>". Absence from this map means the
 * car is not stale.
 */
class StaleCoversStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    private val lock = Any()
    /**
     * Built from disk at construction, so prefs and json must stay declared above this line;
     * moving them below would leave them null when loadAll runs.
     */
    private val _stale = MutableStateFlow(loadAll())
    val stale: StateFlow<Map<Long, Map<Long, String>>> = _stale.asStateFlow()

    fun isStale(dealerId: Long, postingId: Long): Boolean =
        _stale.value[dealerId]?.containsKey(postingId) == true

    /** The expected cover id for a stale car, or null if not stale. */
    fun expectedCoverImageId(dealerId: Long, postingId: Long): String? =
        _stale.value[dealerId]?.get(postingId)

    /** Record that [postingId] should have cover [expectedCoverImageId]. */
    fun markStale(dealerId: Long, postingId: Long, expectedCoverImageId: String) {
        // All writers share one lock so two updates can't both start from the same snapshot and
        // lose an entry.
        synchronized(lock) {
            val current = _stale.value
            val entries = current[dealerId] ?: emptyMap()
            // Re-marking with the same expected id is a no-op and skips the disk write.
            if (entries[postingId] == expectedCoverImageId) return
            persist(dealerId, entries + (postingId to expectedCoverImageId))
        }
    }

    /**
     * Drop the entry for [postingId]; the dealer's record is removed once
     * it has no entries left.
     */
    fun clearOne(dealerId: Long, postingId: Long) {
        synchronized(lock) {
            val current = _stale.value
            val entries = current[dealerId] ?: emptyMap()
            if (postingId !in entries) return
            val next = entries - postingId
            if (next.isEmpty()) {
                // A failed removal is ignored; the in-memory map still drops the dealer.
                runCatching { prefs.edit().remove(key(dealerId)).commit() }
                _stale.value = current - dealerId
            } else {
                persist(dealerId, next)
            }
        }
    }

    /** Drop every entry for [dealerId]. */
    fun clearForDealer(dealerId: Long) {
        synchronized(lock) {
            val current = _stale.value
            if (current[dealerId].isNullOrEmpty()) return
            runCatching { prefs.edit().remove(key(dealerId)).commit() }
            _stale.value = current - dealerId
        }
    }

    /**
     * Callers must hold lock, because the final line reads and replaces the whole map.
     */
    private fun persist(dealerId: Long, entries: Map<Long, String>) {
        val record = StaleCoverRecord(dealerId = dealerId, entries = entries)
        // apply() writes in the background and any error is swallowed; memory is updated either
        // way.
        runCatching {
            prefs.edit()
                .putString(key(dealerId), json.encodeToString(StaleCoverRecord.serializer(), record))
                .apply()
        }
        _stale.value = _stale.value + (dealerId to entries)
    }

    private fun loadAll(): Map<Long, Map<Long, String>> {
        val out = HashMap<Long, Map<Long, String>>()
        runCatching {
            for (prefKey in prefs.all.keys) {
                // Keys are "stale_<dealerId>": "stale_42" gives 42, while "stale_x" or a key
                // without the prefix is skipped.
                val dealerId = dealerIdFromKey(prefKey) ?: continue
                val raw = prefs.getString(prefKey, null) ?: continue
                // A record that fails to decode is skipped alone, so the other dealers still load.
                val record = runCatching {
                    json.decodeFromString(StaleCoverRecord.serializer(), raw)
                }.getOrNull() ?: continue
                // Empty records are left out, keeping absence the only meaning of "not stale".
                if (record.entries.isNotEmpty()) out[dealerId] = record.entries
            }
        }
        return out
    }

    private fun key(dealerId: Long) = "$KEY_PREFIX$dealerId"

    private fun dealerIdFromKey(prefKey: String): Long? {
        val rest = prefKey.removePrefix(KEY_PREFIX)
        if (rest == prefKey) return null
        return rest.toLongOrNull()
    }

    private companion object {
        const val FILE_NAME = "lothub_photolib_stale_covers"
        const val KEY_PREFIX = "stale_"
    }
}
