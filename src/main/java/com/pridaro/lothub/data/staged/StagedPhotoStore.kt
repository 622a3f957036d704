package com.pridaro.lothub.data.staged

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-vehicle staged photo roster -- the photos the user has imported to stage
 * for upload. Persisted to a private SharedPreferences file as a
 * kotlinx.serialization JSON blob keyed per vehicle (postingId), so the roster
 * survives app restarts. A photo's position is its upload order, seeded from
 * import order.
 */
class StagedPhotoStore(context: Context) {
    /**
     * The application context keeps the store from holding onto a shorter-lived context.
     */
    private val prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown fields in a stored blob are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var cache: MutableMap<Long, VehicleStagedPhotos> = ConcurrentHashMap()

    private val lock = Any()

    /** The staged roster for [postingId], or null if none staged. Cached after the first read. */
    fun get(postingId: Long): VehicleStagedPhotos? {
        cache[postingId]?.let { return it }
        val raw = prefs.getString(key(postingId), null) ?: return null
        // A blob that fails to decode reads as null and is not cached, so the next read tries the
        // stored string again.
        return runCatching { json.decodeFromString<VehicleStagedPhotos>(raw) }
            .getOrNull()
            ?.also { cache[postingId] = it }
    }

    /** postingId -> staged-photo count, for the vehicle list's staged indicator. Only positive counts. */
    fun countsFor(ids: Collection<Long>): Map<Long, Int> =
        ids.associateWith { get(it)?.photos?.size ?: 0 }.filterValues { it > 0 }

    /** postingId -> the most recent importedAt across its staged photos. Only positive values. */
    fun latestImportedAtFor(ids: Collection<Long>): Map<Long, Long> =
        ids.associateWith { get(it)?.photos?.maxOfOrNull { p -> p.importedAt } ?: 0L }
            .filterValues { it > 0 }

    /** The media ids already staged for [postingId]. */
    fun stagedMediaIds(postingId: Long): Set<Long> =
        get(postingId)?.photos?.map { it.mediaId }?.toSet().orEmpty()

    /**
     * Every media id staged across ALL vehicles. Scans the prefs keys for roster entries.
     * On a failure while scanning, returns whatever was collected up to that point.
     */
    fun allStagedMediaIds(): Set<Long> {
        val staged = HashSet<Long>()
        // A failure partway through leaves the ids collected so far, and those are returned.
        runCatching {
            for (prefKey in prefs.all.keys) {
                val id = postingIdFromKey(prefKey) ?: continue
                get(id)?.photos?.forEach { staged.add(it.mediaId) }
            }
        }
        return staged
    }

    /**
     * Append [newPhotos] (mediaId -> timeWindow, in the order to add them) to the
     * vehicle's staged roster, skipping any media already staged for it. Assigned
     * positions continue from the existing photo count (append order = import
     * order). A supplied [dealerId] replaces the stored one; a null one keeps it.
     * openedAt is kept once set. Returns true on a successful persist.
     */
    fun attach(
        postingId: Long,
        dealerId: Long?,
        openedAt: Long,
        newPhotos: List<Pair<Long, String>>,
        placement: String? = null,
    ): Boolean = synchronized(lock) {
        val existing = get(postingId)
        val existingPhotos = existing?.photos.orEmpty()
        val existingIds = existingPhotos.map { it.mediaId }.toSet()
        // Every photo added in one call shares the same importedAt.
        val now = System.currentTimeMillis()
        // Positions continue from the current count. With 3 staged photos, two new ones get
        // positions 3 and 4.
        var nextPosition = existingPhotos.size
        val added = newPhotos.mapNotNull { (mediaId, timeWindow) ->
            if (mediaId in existingIds) return@mapNotNull null
            StagedPhoto(mediaId, timeWindow, nextPosition++, now)
        }
        val updated = VehicleStagedPhotos(
            postingId = postingId,
            dealerId = dealerId ?: existing?.dealerId,
            openedAt = existing?.openedAt ?: openedAt,
            photos = existingPhotos + added,
            // A supplied placement wins; otherwise the stored one, defaulting to "first".
            placement = placement ?: existing?.placement ?: "first",
        )
        val persisted = runCatching {
            // commit() writes synchronously and reports success, which gives the Boolean returned
            // here.
            prefs.edit().putString(key(postingId), json.encodeToString(updated)).commit()
        }.getOrDefault(false)
        // The cache is updated only after the write lands, so it never holds a roster the file
        // lacks.
        if (persisted) cache[postingId] = updated
        persisted
    }

    /**
     * Reorder the vehicle's staged photos to [orderedMediaIds] (first = uploads first).
     * The reordered ids take positions 0..n-1, and any staged photo missing from the list
     * follows after in its prior order. Returns true on a successful persist, or when there
     * is no roster or nothing changed.
     */
    fun reorder(postingId: Long, orderedMediaIds: List<Long>): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return true
        val current = existing.photos
        val byMediaId = current.associateBy { it.mediaId }
        // Ids not staged for this vehicle are dropped.
        val reordered = orderedMediaIds.mapNotNull { byMediaId[it] }
        val reorderedIds = reordered.map { it.mediaId }.toSet()
        val trailing = current.filterNot { it.mediaId in reorderedIds }
        // For example, with [A0, B1, C2] and an order of [C, A], the result is C0, A1, B2.
        val newPhotos = (reordered + trailing).mapIndexed { index, photo -> photo.copy(order = index) }
        // When nothing changed, the roster is left as it is and no write happens.
        if (newPhotos == existing.photos) return true // no change
        val updated = existing.copy(photos = newPhotos)
        val persisted = runCatching {
            prefs.edit().putString(key(postingId), json.encodeToString(updated)).commit()
        }.getOrDefault(false)
        if (persisted) cache[postingId] = updated
        persisted
    }

    /**
     * Remove one photo from the vehicle's staged roster, then renumber the remaining positions
     * 0..n-1 in their current order so the sequence stays contiguous (no gap left by the removal).
     * No-op-true when the photo isn't staged. Returns true on a successful persist.
     */
    fun remove(postingId: Long, mediaId: Long): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return true
        val current = existing.photos
        if (current.none { it.mediaId == mediaId }) return true // not staged -> nothing to do
        val newPhotos = current.filterNot { it.mediaId == mediaId }
            .mapIndexed { index, photo -> photo.copy(order = index) }
        val updated = existing.copy(photos = newPhotos)
        val persisted = runCatching {
            prefs.edit().putString(key(postingId), json.encodeToString(updated)).commit()
        }.getOrDefault(false)
        if (persisted) cache[postingId] = updated
        persisted
    }

    /**
     * Drop every staged roster for a store's vehicles: a roster matches when its
     * [VehicleStagedPhotos.dealerId] equals a non-null [dealerId], or when its posting id is in
     * [postingIds]. All removals go through a single commit.
     *
     * Returns how many rosters were dropped and whether anything went wrong (an unreadable
     * entry, a failed commit, or a failure while scanning).
     */
    fun clearForStore(dealerId: Long?, postingIds: Set<Long>): StoreClearResult = synchronized(lock) {
        var hadError = false
        // One editor gathers every removal so that a single commit applies them all or none.
        val editor = prefs.edit()
        val cleared = mutableListOf<Long>()
        return runCatching {
            for (prefKey in prefs.all.keys) {
                val postingId = postingIdFromKey(prefKey) ?: continue
                val matched = runCatching {
                    val payload = get(postingId)
                    // A blob that cannot be decoded reads as null; it counts as an error when its
                    // dealer cannot be checked and its id alone does not match.
                    if (payload == null && dealerId != null && postingId !in postingIds) hadError = true
                    (dealerId != null && payload?.dealerId == dealerId) ||
                        postingId in postingIds
                }.getOrElse {
                    // An unreadable entry is left behind -- orphaned rather than destroyed.
                    hadError = true
                    // An entry whose check throws is treated as unmatched and kept.
                    false
                }
                if (matched) {
                    editor.remove(prefKey)
                    cleared.add(postingId)
                }
            }
            editor.commit()
        }
            .map {
                // Cache entries are evicted only once the commit has succeeded. After a failed
                // commit the disk still holds every roster, and the cache keeps them too.
                if (it) cleared.forEach(cache::remove)
                // A failed commit discards every queued removal, so it reports 0 cleared and an
                // error.
                StoreClearResult(cleared = if (it) cleared.size else 0, hadError = hadError || !it)
            }
            .getOrDefault(StoreClearResult(hadError = true))
    }

    /**
     * Set the vehicle's placement ("first" or "last"). No-op (still true) when there is no
     * roster for the vehicle or the placement is unchanged. Returns true on a successful persist.
     */
    fun setPlacement(postingId: Long, placement: String): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return true
        if (existing.placement == placement) return true
        val updated = existing.copy(placement = placement)
        val persisted = runCatching {
            prefs.edit().putString(key(postingId), json.encodeToString(updated)).commit()
        }.getOrDefault(false)
        if (persisted) cache[postingId] = updated
        persisted
    }

    private fun key(postingId: Long) = "$KEY_PREFIX$postingId"

    /** Recover the posting id from a prefs key written by [key], or null for a non-roster entry. */
    private fun postingIdFromKey(prefKey: String): Long? {
        val raw = prefKey.removePrefix(KEY_PREFIX)
        // removePrefix hands back the same string when the prefix is absent, so equality means
        // "not a roster key". For example "vehicle_42" gives 42, while "vehicle_abc" gives null.
        return if (raw == prefKey) null else raw.toLongOrNull()
    }

    private companion object {
        const val FILE_NAME = "lothub_staged"
        const val KEY_PREFIX = "vehicle_"
    }
}
