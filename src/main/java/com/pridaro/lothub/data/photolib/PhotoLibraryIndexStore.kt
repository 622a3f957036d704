package com.pridaro.lothub.data.photolib

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * SharedPreferences-backed persistence for the local photo library
 * [StoreManifest]s. One JSON blob per store, keyed by dealer id.
 *
 * Blocking reads happen once at construction, so callers should run this off
 * the main thread. Write paths commit synchronously and update the in-memory
 * state under [lock].
 */
class PhotoLibraryIndexStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown fields in stored JSON are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    /**
     * Runs loadAll during construction, so prefs and json must stay declared above this line.
     */
    private val _manifests = MutableStateFlow(loadAll())
    val manifests: StateFlow<Map<Long, StoreManifest>> = _manifests.asStateFlow()

    fun manifest(dealerId: Long): StoreManifest? = _manifests.value[dealerId]

    /** Snapshot of the photos recorded for [postingId] across the local library.
     * Scans every store's [StoreManifest.cars] for the first non-empty entry and returns it
     * position-sorted, or empty if the car has no local photos. */
    fun photosForCar(postingId: Long): List<LocalPhoto> =
        _manifests.value.values.firstNotNullOfOrNull { it.cars[postingId]?.takeIf { photos -> photos.isNotEmpty() } }
            ?.sortedBy { it.position }
            ?: emptyList()

    /**
     * Replace the whole manifest for its [StoreManifest.dealerId]. Written through to storage then
     * the in-memory StateFlow, both under [lock].
     */
    fun put(manifest: StoreManifest) {
        synchronized(lock) {
            persist(manifest)
            _manifests.value = _manifests.value + (manifest.dealerId to manifest)
        }
    }

    /** Replace the photos recorded for one car (or drop it when [photos] is empty). */
    fun upsertCar(
        dealerId: Long,
        postingId: Long,
        photos: List<LocalPhoto>,
        syncedAt: Long,
    ) {
        synchronized(lock) {
            // A dealer with no manifest yet starts from an empty one.
            val current = _manifests.value[dealerId] ?: StoreManifest(dealerId = dealerId)
            // An empty list removes the car key instead of storing an empty entry.
            val nextCars = if (photos.isEmpty()) {
                current.cars - postingId
            } else {
                current.cars + (postingId to photos.sortedBy { it.position })
            }
            // syncedAt advances even when the car is being removed.
            val next = current.copy(syncedAt = syncedAt, cars = nextCars)
            // Written to storage before the StateFlow is published. A failed commit is swallowed
            // and memory still updates.
            persist(next)
            _manifests.value = _manifests.value + (dealerId to next)
        }
    }

    /**
     * Drop the manifest for one store. The metadata removal is committed synchronously *before*
     * in-memory state changes.
     */
    fun clear(dealerId: Long) = synchronized(lock) {
        runCatching { prefs.edit().remove(key(dealerId)).commit() }
        _manifests.value = _manifests.value - dealerId
    }

    // --- internals ---

    private fun persist(manifest: StoreManifest) {
        runCatching {
            prefs.edit()
                .putString(key(manifest.dealerId), json.encodeToString(StoreManifest.serializer(), manifest))
                .commit()
        }
    }

    private fun loadAll(): Map<Long, StoreManifest> {
        val out = HashMap<Long, StoreManifest>()
        runCatching {
            // Keys without the prefix are skipped, and an unreadable blob drops only its own
            // dealer. Any wider failure returns what was loaded so far.
            for (prefKey in prefs.all.keys) {
                val dealerId = dealerIdFromKey(prefKey) ?: continue
                val raw = prefs.getString(prefKey, null) ?: continue
                runCatching { json.decodeFromString(StoreManifest.serializer(), raw) }.getOrNull()
                    ?.let { out[dealerId] = it }
            }
        }
        return out
    }

    private fun key(dealerId: Long) = KEY_PREFIX + dealerId

    /**
     * takeIf rejects keys lacking the prefix: "manifest_42" gives 42, while "manifest_x" and
     * "other" give null.
     */
    private fun dealerIdFromKey(prefKey: String): Long? =
        prefKey.removePrefix(KEY_PREFIX).takeIf { it != prefKey }?.toLongOrNull()

    private companion object {
        const val FILE_NAME = "lothub_photolib_index"
        const val KEY_PREFIX = "manifest_"
    }
}
