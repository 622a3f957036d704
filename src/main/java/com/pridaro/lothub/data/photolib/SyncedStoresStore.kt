package com.pridaro.lothub.data.photolib

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistent registry of which stores are selected for photo-lib sync.
 * Survives process death.
 *
 * Stored as one JSON blob per dealer under a dedicated
 * `lothub_photolib_stores` SharedPreferences file, exposed as a [StateFlow] so
 * every observer reads from a single source of truth.
 */
class SyncedStoresStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Rows carrying fields that StoreSelection lacks still decode instead of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /**
     * Declared after prefs and json because loadAll reads both during construction; moving it
     * above them would touch uninitialized fields.
     */
    private val _selections = MutableStateFlow(loadAll())

    /** All current selections, keyed by dealer id. Re-emits on every change. */
    val selections: StateFlow<Map<Long, StoreSelection>> = _selections.asStateFlow()

    fun get(dealerId: Long): StoreSelection? = _selections.value[dealerId]

    fun isSelected(dealerId: Long): Boolean = dealerId in _selections.value

    /**
     * Marks a store as selected, resetting it to [SelectionStatus.PENDING] and
     * clearing any error. Prior counts are kept; a blank [name] keeps the
     * existing name.
     */
    fun select(dealerId: Long, name: String) = update(dealerId) { existing ->
        val base = existing ?: StoreSelection(dealerId = dealerId)
        base.copy(
            name = name.ifBlank { existing?.name.orEmpty() },
            status = SelectionStatus.PENDING,
            lastError = null,
            updatedAt = now(),
        )
    }

    /** Records a successful sync's counts. */
    fun markSynced(dealerId: Long, cars: Int, photos: Int, bytes: Long) = update(dealerId) { existing ->
        (existing ?: StoreSelection(dealerId = dealerId)).copy(
            status = SelectionStatus.SYNCED,
            cars = cars,
            photos = photos,
            bytes = bytes,
            lastError = null,
            updatedAt = now(),
        )
    }

    /** Records a sync failure reason. */
    fun markError(dealerId: Long, reason: String) = update(dealerId) { existing ->
        (existing ?: StoreSelection(dealerId = dealerId)).copy(
            status = SelectionStatus.ERROR,
            lastError = reason,
            updatedAt = now(),
        )
    }

    /** Per-store mobile-data opt-in. */
    fun setAllowCellular(dealerId: Long, allow: Boolean) = update(dealerId) { existing ->
        (existing ?: StoreSelection(dealerId = dealerId)).copy(
            allowCellular = allow,
            updatedAt = now(),
        )
    }

    /** Removes a store from sync entirely (drops its registry row). */
    fun deselect(dealerId: Long) {
        synchronized(lock) {
            // Returns from deselect, so an unknown id neither writes nor re-emits.
            if (dealerId !in _selections.value) return
            runCatching { prefs.edit().remove(key(dealerId)).commit() }
            _selections.value = _selections.value - dealerId
        }
    }

    private fun update(dealerId: Long, transform: (StoreSelection?) -> StoreSelection) {
        // Holding the lock over read, transform and write keeps two concurrent updates for the
        // same store from overwriting each other.
        synchronized(lock) {
            val current = _selections.value[dealerId]
            val next = transform(current)
            // Skips the disk write and the flow re-emission when the transform returns an equal
            // value.
            if (next == current) return
            runCatching {
                prefs.edit().putString(key(dealerId), json.encodeToString(next)).apply()
            }
            // Memory is updated even if persisting failed, since runCatching swallows the error.
            _selections.value = _selections.value + (dealerId to next)
        }
    }

    private fun loadAll(): Map<Long, StoreSelection> {
        val out = HashMap<Long, StoreSelection>()
        // If reading the file fails, whatever was collected so far is kept, possibly an empty map.
        runCatching {
            for (k in prefs.all.keys) {
                val id = dealerIdFromKey(k) ?: continue
                val raw = prefs.getString(k, null) ?: continue
                // An undecodable row is skipped and the other stores still load.
                val selection = runCatching { json.decodeFromString<StoreSelection>(raw) }.getOrNull()
                    ?: continue
                out[id] = selection
            }
        }
        return out
    }

    private fun key(dealerId: Long): String = "$KEY_PREFIX$dealerId"

    /**
     * "store_42" gives 42. A key without the prefix comes back unchanged and becomes null, so a
     * bare "42" is not read. "store_x" is also null.
     */
    private fun dealerIdFromKey(prefKey: String): Long? =
        prefKey.removePrefix(KEY_PREFIX).takeIf { it != prefKey }?.toLongOrNull()

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        const val FILE_NAME = "lothub_photolib_stores"
        const val KEY_PREFIX = "store_"
    }
}
