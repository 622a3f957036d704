package com.pridaro.lothub.data.photos

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * Persists an in-flight photo send per posting id as JSON in a dedicated SharedPreferences
 * file (`lothub_pending_send`), with an in-memory cache in front of it.
 *
 * Writes use a synchronous `commit()`, and the cache is only updated after the commit
 * succeeds. Read-modify-write in [addUploaded] is guarded by a lock.
 */
class PendingSendStore(context: Context) {

    // applicationContext so a destroyed Activity never leaks this store.
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    // ignoreUnknownKeys so a stored value with extra keys still decodes.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only addUploaded takes this lock; get, put and the clear methods run without it.
     */
    private val lock = Any()

    /** postingId -> pending send. */
    @Volatile
    private var cache: MutableMap<Long, PendingSend> = ConcurrentHashMap()

    fun get(postingId: Long): PendingSend? {
        // A cached value is returned without reading disk, so the cache must hold only what was
        // committed.
        cache[postingId]?.let { return it }
        val raw = prefs.getString(key(postingId), null) ?: return null
        return try {
            val dto = json.decodeFromString<PendingSendDto>(raw)
            // Only a successful decode is cached. An undecodable value is re-read and re-parsed on
            // every call.
            dto.toModel().also { cache[postingId] = it }
        } catch (_: Exception) {
            // A value that can't be decoded reads as "no pending send".
            null
        }
    }

    fun put(postingId: Long, pending: PendingSend) {
        try {
            val encoded = json.encodeToString(pending.toDto())
            // commit() returns false on failure, and the cache then keeps its previous value.
            if (prefs.edit().putString(key(postingId), encoded).commit()) {
                cache[postingId] = pending
            }
            // commit() is synchronous, so the cache only reflects a write that reached disk.
        } catch (_: Exception) {
            // Storage full / IO error: drop the write.
        }
    }

    /**
     * Marks the entry with [internalId] as uploaded. [contentKey], when given, is recorded on
     * the matching entry.
     *
     * No-op (never adds a duplicate id) if [internalId] is already present AND [contentKey]
     * (when given) is already the recorded key for that entry, so a replayed upload doesn't
     * grow [PendingSend.uploadedIds].
     */
    fun addUploaded(postingId: Long, internalId: String, contentKey: String? = null) {
        synchronized(lock) {
            // No pending send for this posting means there is nothing to mark.
            val current = get(postingId) ?: return
            val alreadyUploaded = internalId in current.uploadedIds
            // A null contentKey counts as already recorded, so only the id decides.
            val contentKeyAlreadyRecorded = contentKey == null ||
                current.entries.any { it.internalId == internalId && it.contentKey == contentKey }
            // For example, if id "a" is already in uploadedIds and key "k" is already on its
            // entry, return without writing.
            if (alreadyUploaded && contentKeyAlreadyRecorded) return
            val updatedEntries = if (contentKey == null) {
                current.entries
            } else {
                current.entries.map { entry ->
                    if (entry.internalId == internalId && entry.contentKey != contentKey) {
                        entry.copy(contentKey = contentKey)
                    } else {
                        entry
                    }
                }
            }
            val updated = current.copy(
                entries = updatedEntries,
                // Keep the existing ids unchanged if this internal_id was already counted;
                // only the content key was new.
                uploadedIds = if (alreadyUploaded) current.uploadedIds else current.uploadedIds + internalId,
            )
            try {
                val encoded = json.encodeToString(updated.toDto())
                if (prefs.edit().putString(key(postingId), encoded).commit()) {
                    cache[postingId] = updated
                }
            } catch (_: Exception) {
                // Storage full / IO error: drop the write.
            }
        }
    }

    fun clear(postingId: Long) {
        // apply() writes asynchronously and its result isn't checked. The cache entry is dropped
        // regardless.
        prefs.edit().remove(key(postingId)).apply()
        cache.remove(postingId)
    }

    /**
     * Removes every pending-send entry for [postingIds] in ONE synchronous `commit()` and
     * returns whether it succeeded.
     *
     * Empty input is a no-op that returns `true`.
     * The in-memory cache is only evicted AFTER the disk `commit()` lands, so a disk failure
     * leaves the in-memory view consistent with disk.
     */
    fun clearForStore(postingIds: Set<Long>): Boolean {
        if (postingIds.isEmpty()) return true
        return try {
            val editor = prefs.edit()
            for (postingId in postingIds) {
                editor.remove(key(postingId))
            }
            // All removals land together or not at all, since one editor commit applies every
            // change.
            val committed = editor.commit()
            if (committed) {
                for (postingId in postingIds) {
                    cache.remove(postingId)
                }
            }
            committed
        } catch (_: Exception) {
            false
        }
    }

    /**
     * For example, posting 42 is stored under "pending_42".
     */
    private fun key(postingId: Long) = "$KEY_PREFIX$postingId"

    private companion object {
        const val FILE_NAME = "lothub_pending_send"
        const val KEY_PREFIX = "pending_"
    }
}

private fun PendingSend.toDto() = PendingSendDto(
    sendId = sendId,
    signature = signature,
    entries = entries.map {
        PendingEntryDto(it.position, it.imageId, it.internalId, it.mediaId, it.contentKey)
    },
    uploadedIds = uploadedIds.toList(),
    reservedAtMillis = reservedAtMillis,
)

/**
 * toSet() drops duplicate ids from stored JSON while keeping first-seen order.
 */
private fun PendingSendDto.toModel() = PendingSend(
    sendId = sendId,
    signature = signature,
    entries = entries.map {
        PendingEntry(it.position, it.imageId, it.internalId, it.mediaId, it.contentKey)
    },
    uploadedIds = uploadedIds.toSet(),
    reservedAtMillis = reservedAtMillis,
)
