/*
 * Persists, per posting id, an ordered list of kept image ids and added media ids, plus a
 * signature string and a list of deleted strings, as JSON in private shared preferences. An
 * in-memory map sits in front of the preferences. Writes reach the map only after the disk commit
 * succeeds. Reads check the map first, then decode from preferences and cache what they decode.
 */
package com.pridaro.lothub.data.photos

import android.content.Context
import kotlinx.serialization.json.Json

class ListingSendArrangementStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        FILE_NAME,
        Context.MODE_PRIVATE,
    )
    /**
     * ignoreUnknownKeys lets stored JSON with fields the DTO lacks still decode instead of
     * throwing, which get would otherwise turn into null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var cache: MutableMap<Long, StoredArrangement> = mutableMapOf()

    fun put(
        postingId: Long,
        entries: List<SendArrangementEntry>,
        localSignature: String,
        deleted: List<String> = emptyList(),
    ) {
        val dto = ArrangementDto(
            entries = entries.map { it.toDto() },
            localSignature = localSignature,
            deleted = deleted,
        )
        try {
            val raw = json.encodeToString(ArrangementDto.serializer(), dto)
            // commit() is synchronous and reports success, so the cache never holds an arrangement
            // that preferences failed to store.
            if (prefs.edit().putString(key(postingId), raw).commit()) {
                cache[postingId] = StoredArrangement(entries, localSignature, deleted)
            }
        } catch (e: Exception) {
            // Persisting is best-effort; the cache is only updated on a successful write.
        }
    }

    fun get(postingId: Long): StoredArrangement? {
        cache[postingId]?.let { return it }
        val raw = prefs.getString(key(postingId), null) ?: return null
        return try {
            val dto = json.decodeFromString(ArrangementDto.serializer(), raw)
            // mapNotNull drops entries toEntry cannot map, so a stored list of three where one has
            // a blank imageId and a null mediaId comes back with two.
            val entries = dto.entries.mapNotNull { it.toEntry() }
            StoredArrangement(entries, dto.localSignature, dto.deleted).also {
                cache[postingId] = it
            }
        } catch (e: Exception) {
            // Undecodable JSON is not cached, so every later get for this posting retries the
            // decode.
            null
        }
    }

    fun clear(postingId: Long) {
        // Unlike put and clearForStore, apply() writes asynchronously, and the cache entry is
        // dropped whether or not the write lands.
        prefs.edit().remove(key(postingId)).apply()
        cache.remove(postingId)
    }

    /**
     * Removes every key in one editor and commits once. It returns true on success or empty input,
     * and false on a failed commit or exception, leaving the cache untouched in those cases.
     */
    fun clearForStore(postingIds: Set<Long>): Boolean {
        if (postingIds.isEmpty()) return true
        val wrote = try {
            val editor = prefs.edit()
            for (postingId in postingIds) {
                editor.remove(key(postingId))
            }
            val committed = editor.commit()
            if (committed) {
                for (postingId in postingIds) {
                    cache.remove(postingId)
                }
            }
            committed
        } catch (e: Exception) {
            false
        }
        return wrote
    }

    /**
     * For example, posting 42 is stored under "arrangement_42".
     */
    private fun key(postingId: Long): String = "$KEY_PREFIX$postingId"

    private companion object {
        const val FILE_NAME = "lothub_send_arrangement"
        const val KEY_PREFIX = "arrangement_"
    }
}

private fun SendArrangementEntry.toDto(): EntryDto = when (this) {
    is SendArrangementEntry.Kept -> EntryDto(imageId = imageId)
    is SendArrangementEntry.Added -> EntryDto(mediaId = mediaId)
}

/**
 * A non-blank imageId wins, so an entry carrying both ids becomes Kept, while a blank imageId
 * falls through to mediaId.
 */
private fun EntryDto.toEntry(): SendArrangementEntry? {
    imageId?.takeIf { it.isNotBlank() }?.let { return SendArrangementEntry.Kept(it) }
    mediaId?.let { return SendArrangementEntry.Added(it) }
    return null
}
