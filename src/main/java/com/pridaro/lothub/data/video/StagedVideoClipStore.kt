package com.pridaro.lothub.data.video

import android.content.Context
import com.pridaro.lothub.data.staged.StoreClearResult
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

/**
 * Durable staging store for pending clips.
 *
 * One JSON-encoded [VehicleStagedVideoClips] per posting in SharedPreferences.
 * Clip video files live in internal storage (the app's files dir), outside the
 * volatile `cacheDir`, and are only deleted when their clip is removed or cleared.
 */
class StagedVideoClipStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(FILE_NAME, android.content.Context.MODE_PRIVATE)
    /**
     * Stored records with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Staging dir, created on first use. */
    private val filesDir: File by lazy {
        File(appContext.filesDir, DIR_NAME).also { it.mkdirs() }
    }

    /**
     * In-memory read cache, filled by [get] and updated after every successful
     * commit. @Volatile for safe publication; the multi-step mutations hold [lock].
     */
    @Volatile
    private var cache: MutableMap<Long, VehicleStagedVideoClips> = ConcurrentHashMap()

    /** Guards read-modify-write mutations (attach/remove/reorder/mark*) so two
     *  concurrent copies can't clobber each other's appended record. */
    private val lock = Any()

    /**
     * Posting ids with an attach in flight, set by [beginImport] and cleared by
     * [endImport]. In-memory only, not persisted.
     */
    private val importing: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    operator fun get(postingId: Long): VehicleStagedVideoClips? {
        cache[postingId]?.let { return it }
        val raw = prefs.getString(key(postingId), null) ?: return null
        val record = try {
            json.decodeFromString(VehicleStagedVideoClips.serializer(), raw)
        } catch (_: Exception) {
            // An undecodable record is treated as absent and is not cached, so every later call
            // decodes it again.
            return null
        }
        cache[postingId] = record
        return record
    }

    /** postingId -> staged-clip count for the given ids. Only postings with at
     *  least one staged clip appear in the result. */
    fun countsFor(ids: Collection<Long>): Map<Long, Int> {
        // Postings with no clips are dropped. For ids {1, 2} where only 1 has 3 clips, the result
        // is {1=3}.
        return ids.associateWith { get(it)?.clips?.size ?: 0 }
            .filterValues { it > 0 }
    }

    /**
     * Posting ids that currently have at least one staged clip. Any failure
     * returns whatever was gathered before it.
     */
    fun allStagedPostingIds(): Set<Long> {
        val out = HashSet<Long>()
        try {
            for (prefKey in prefs.all.keys) {
                val postingId = postingIdFromKey(prefKey) ?: continue
                // Each call to get() also fills the cache for that posting.
                if ((get(postingId)?.clips?.size ?: 0) > 0) out.add(postingId)
            }
        } catch (_: Throwable) {
            // Defensive: degrade to whatever was read before any unexpected failure.
        }
        return out
    }

    /** Source media ids of this posting's staged clips. Empty when nothing is staged. */
    fun stagedVideoMediaIds(postingId: Long): Set<Long> =
        get(postingId)?.clips?.mapNotNull { it.sourceMediaId }?.toSet() ?: emptySet()

    /**
     * Source media ids of every staged clip across all postings.
     */
    fun allStagedVideoMediaIds(): Set<Long> {
        val out = HashSet<Long>()
        try {
            for (prefKey in prefs.all.keys) {
                val postingId = postingIdFromKey(prefKey) ?: continue
                get(postingId)?.clips?.forEach { it.sourceMediaId?.let(out::add) }
            }
        } catch (_: Throwable) {
            // Defensive: degrade to whatever was read before any unexpected failure.
        }
        return out
    }

    /**
     * Streams [source] into the staging files dir under [clientRef] and appends a
     * [StagedVideoClip] preserving input order. Returns the new clip, or null on
     * any exception / zero bytes / size mismatch / persistence failure (the partial
     * file is deleted on failure), reporting the reason to [onFailure].
     */
    fun attach(
        postingId: Long,
        dealerId: Long?,
        qualityName: String?,
        openedAt: Long,
        clientRef: String,
        source: () -> InputStream?,
        contentType: String,
        sizeBytes: Long?,
        sourceMediaId: Long? = null,
        onFailure: ((reason: String) -> Unit)? = null,
        requireExactSize: Boolean = false,
    ): StagedVideoClip? = synchronized(lock) {
        val existing = get(postingId)
        val clips = existing?.clips ?: emptyList()

        // The file is named after `clientRef`, so attaching again with the same ref writes over
        // the earlier clip's file.
        val destFile = File(filesDir, "$clientRef.mp4")
        val bytes: Long = try {
            val input = source() ?: run {
                // Removes any file already at this path, so a stale copy under this ref is not
                // left behind.
                runCatching { destFile.delete() }
                return@synchronized reportFailure(onFailure, "stream_null")
            }
            // use() closes both streams even when the copy throws.
            input.use { inp ->
                FileOutputStream(destFile).use { out -> inp.copyTo(out) }
            }
            destFile.length()
        } catch (e: Exception) {
            runCatching { destFile.delete() }
            return@synchronized reportFailure(
                onFailure,
                "copy_threw: ${e.javaClass.simpleName}: ${(e.message ?: "").take(200)}",
            )
        }
        // A zero-length copy is rejected the same way as a failed one.
        if (bytes <= 0L) {
            runCatching { destFile.delete() }
            return@synchronized reportFailure(onFailure, "zero_bytes")
        }
        // Only enforced when the caller asks for it and gives a positive size; a null or
        // non-positive `sizeBytes` skips the check.
        if (requireExactSize && sizeBytes != null && sizeBytes > 0L && bytes != sizeBytes) {
            runCatching { destFile.delete() }
            return@synchronized reportFailure(onFailure, "size_mismatch: copied $bytes of $sizeBytes")
        }

        val now = System.currentTimeMillis()
        val clip = StagedVideoClip(
            clientRef = clientRef,
            filePath = destFile.absolutePath,
            contentType = contentType.ifBlank { "video/mp4" },
            sizeBytes = bytes,
            order = clips.size,
            importedAt = now,
            sourceMediaId = sourceMediaId,
        )
        val updated = VehicleStagedVideoClips(
            postingId = postingId,
            dealerId = dealerId ?: existing?.dealerId,
            qualityName = existing?.qualityName ?: qualityName,
            openedAt = existing?.openedAt ?: openedAt,
            clips = clips + clip,
        )
        val committed = try {
            val encoded = json.encodeToString(VehicleStagedVideoClips.serializer(), updated)
            // commit() is synchronous, so a failed write is known before the cache is updated. The
            // copied file is then deleted instead of being left without a record.
            prefs.edit().putString(key(postingId), encoded).commit()
        } catch (e: Exception) {
            runCatching { destFile.delete() }
            return@synchronized reportFailure(
                onFailure,
                "encode_threw: ${e.javaClass.simpleName}: ${(e.message ?: "").take(200)}",
            )
        }
        if (!committed) {
            runCatching { destFile.delete() }
            return@synchronized reportFailure(onFailure, "prefs_commit_failed")
        }
        // The cache is updated only after a successful commit, so readers never see a record that
        // is not stored.
        cache[postingId] = updated
        clip
    }

    /** Route an attach-failure reason into [onFailure], swallowing anything it throws.
     *  Always returns null. */
    private fun reportFailure(onFailure: ((String) -> Unit)?, reason: String): StagedVideoClip? {
        if (onFailure != null) {
            // An exception from the callback is swallowed, so the failure path still returns null.
            try { onFailure(reason) } catch (_: Exception) { /* swallowed */ }
        }
        return null
    }

    /**
     * Record [reservedClipId] against the staged clip [clientRef] on [postingId]'s
     * durable record. Idempotent: re-marking the same id is a no-op success; a missing
     * record or clip returns true; a failed commit returns false.
     */
    fun markReserved(postingId: Long, clientRef: String, reservedClipId: String): Boolean = synchronized(lock) {
        // A missing record or clip counts as done, so retries after a remove or clear don't report
        // failure.
        val existing = get(postingId) ?: return@synchronized true
        val target = existing.clips.firstOrNull { it.clientRef == clientRef }
            ?: return@synchronized true
        // An unchanged value skips the write, which keeps repeated calls cheap and successful.
        if (target.reservedClipId == reservedClipId) return@synchronized true
        val updatedClips = existing.clips.map {
            if (it.clientRef == clientRef) it.copy(reservedClipId = reservedClipId) else it
        }
        return@synchronized writeRecord(postingId, existing.copy(clips = updatedClips))
    }

    /**
     * Mark the staged clip [clientRef] as uploaded on [postingId]'s durable record.
     * Idempotent: a missing record or clip, or an already-marked clip, returns true;
     * a failed commit returns false.
     */
    fun markUploaded(postingId: Long, clientRef: String): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return@synchronized true
        val target = existing.clips.firstOrNull { it.clientRef == clientRef }
            ?: return@synchronized true
        // An already-uploaded clip is left as is and no write is made.
        if (target.uploaded) return@synchronized true
        val updatedClips = existing.clips.map {
            if (it.clientRef == clientRef) it.copy(uploaded = true) else it
        }
        return@synchronized writeRecord(postingId, existing.copy(clips = updatedClips))
    }

    /**
     * Durably flag the staged clip [clientRef] as failed with [reason]. Idempotent: a
     * missing record or clip, or a clip already failed with the same reason, returns
     * true; a failed commit returns false.
     */
    fun markClipFailed(postingId: Long, clientRef: String, reason: String): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return@synchronized true
        val target = existing.clips.firstOrNull { it.clientRef == clientRef }
            ?: return@synchronized true
        // The write is skipped only when both the flag and the reason already match. A new reason
        // overwrites the old one.
        if (target.failed && target.failureReason == reason) return@synchronized true
        val updatedClips = existing.clips.map {
            if (it.clientRef == clientRef) it.copy(failed = true, failureReason = reason) else it
        }
        return@synchronized writeRecord(postingId, existing.copy(clips = updatedClips))
    }

    /** commit()+cache write-through for a re-serialized clip record. Called
     *  while holding [lock]. Returns true on a successful durable commit. */
    private fun writeRecord(postingId: Long, updated: VehicleStagedVideoClips): Boolean {
        return try {
            val encoded = json.encodeToString(VehicleStagedVideoClips.serializer(), updated)
            val committed = prefs.edit().putString(key(postingId), encoded).commit()
            if (committed) cache[postingId] = updated
            committed
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reorder the staged clips for [postingId] to match [orderedClientRefs]; clips
     * not listed keep their relative order after the listed ones.
     * Returns true on success.
     */
    fun reorder(postingId: Long, orderedClientRefs: List<String>): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return@synchronized true
        val byRef = existing.clips.associateBy { it.clientRef }
        // Refs with no matching clip are ignored.
        val reordered = orderedClientRefs.mapNotNull { byRef[it] }
        val leftover = existing.clips.filterNot { it.clientRef in reordered.map { c -> c.clientRef } }
        // Renumbers from 0. For example, clips [a, b, c] with refs [c] become c=0, a=1, b=2.
        val newClips = (reordered + leftover).mapIndexed { i, c -> c.copy(order = i) }
        // When the order is unchanged, nothing is written.
        if (newClips == existing.clips) return@synchronized true
        val updated = existing.copy(clips = newClips)
        return@synchronized try {
            val encoded = json.encodeToString(VehicleStagedVideoClips.serializer(), updated)
            val committed = prefs.edit().putString(key(postingId), encoded).commit()
            if (committed) cache[postingId] = updated
            committed
        } catch (_: Exception) {
            false
        }
    }

    /** Remove the clip [clientRef] (and its file). Returns true on success. */
    fun remove(postingId: Long, clientRef: String): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return@synchronized true
        val target = existing.clips.firstOrNull { it.clientRef == clientRef } ?: return@synchronized true
        val remaining = existing.clips
            .filterNot { it.clientRef == clientRef }
            .mapIndexed { i, c -> c.copy(order = i) }
        val updated = existing.copy(clips = remaining)
        return@synchronized try {
            val encoded = json.encodeToString(VehicleStagedVideoClips.serializer(), updated)
            val committed = prefs.edit().putString(key(postingId), encoded).commit()
            if (committed) {
                cache[postingId] = updated
                // The file is deleted only after the record is committed. A failed commit leaves
                // both the record and the file in place.
                runCatching { File(target.filePath).delete() }
            }
            committed
        } catch (_: Exception) {
            false
        }
    }

    /** Drop the whole posting record and delete every clip file. Returns true on
     *  success. */
    fun clearVehicle(postingId: Long): Boolean = synchronized(lock) {
        val existing = get(postingId) ?: return@synchronized true
        return@synchronized try {
            val committed = prefs.edit().remove(key(postingId)).commit()
            if (committed) {
                cache.remove(postingId)
                for (c in existing.clips) {
                    runCatching { File(c.filePath).delete() }
                }
            }
            committed
        } catch (_: Exception) {
            false
        }
    }

    /** Drop the clips in [sentClientRefs] and their files, keeping the rest.
     *  Returns the number of clips still staged. */
    fun clearSentClips(postingId: Long, sentClientRefs: Set<String>): Int = synchronized(lock) {
        // With no record there is nothing staged, so the result is 0.
        val existing = get(postingId) ?: return@synchronized 0
        val sentFiles = existing.clips.filter { it.clientRef in sentClientRefs }
        val remaining = existing.clips
            .filterNot { it.clientRef in sentClientRefs }
            .mapIndexed { i, c -> c.copy(order = i) }

        if (remaining.isEmpty()) {
            // When nothing remains, the whole key is removed rather than storing an empty list. If
            // that commit fails, the previous count is returned and no file is deleted.
            return@synchronized if (clearVehicleLocked(postingId, existing)) 0 else existing.clips.size
        }

        return@synchronized try {
            val updated = existing.copy(clips = remaining)
            val encoded = json.encodeToString(VehicleStagedVideoClips.serializer(), updated)
            val committed = prefs.edit().putString(key(postingId), encoded).commit()
            if (committed) {
                cache[postingId] = updated
                for (c in sentFiles) {
                    runCatching { File(c.filePath).delete() }
                }
                remaining.size
            } else {
                // On a failed commit the record and all files stay as they were, and the old count
                // is reported.
                existing.clips.size
            }
        } catch (_: Exception) {
            existing.clips.size
        }
    }

    /**
     * The caller must already hold [lock]. This is the body of clearVehicle without re-entering
     * the lock.
     */
    private fun clearVehicleLocked(postingId: Long, existing: VehicleStagedVideoClips): Boolean {
        return try {
            val committed = prefs.edit().remove(key(postingId)).commit()
            if (committed) {
                cache.remove(postingId)
                for (c in existing.clips) {
                    runCatching { File(c.filePath).delete() }
                }
            }
            committed
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Marks an attach for [postingId] as in flight until [endImport]. Errors are ignored.
     */
    fun beginImport(postingId: Long) {
        // This is a set, not a counter. Beginning twice for the same posting is recorded once, and
        // a single endImport clears it.
        runCatching { importing.add(postingId) }
    }

    fun endImport(postingId: Long) {
        runCatching { importing.remove(postingId) }
    }

    /** True while an attach for [postingId] is in flight (between [beginImport] and [endImport]).
     *  `false` on any error. */
    fun isImporting(postingId: Long): Boolean =
        runCatching { importing.contains(postingId) }.getOrElse { false }

    /**
     * Removes every staged record that belongs to [dealerId] or whose posting is in
     * [postingIds] with a single commit(), then deletes their clip files. Files are
     * only deleted after the commit succeeds, and the delete is best-effort.
     *
     * Returns a [StoreClearResult] with the number of cleared postings.
     */
    fun clearForStore(dealerId: Long?, postingIds: Set<Long>): StoreClearResult = synchronized(lock) {
        var hadError = false
        val editor = prefs.edit()
        val touched = mutableListOf<Pair<Long, VehicleStagedVideoClips>>()
        try {
            for (prefKey in prefs.all.keys) {
                val postingId = postingIdFromKey(prefKey) ?: continue
                val record = try {
                    get(postingId)
                } catch (_: Exception) {
                    hadError = true
                    null
                }
                // With a null `dealerId`, records match only through `postingIds`.
                val matchesDealer = dealerId != null && record?.dealerId == dealerId
                val matchesPosting = postingId in postingIds
                // A posting whose record can't be read is skipped even if its id is in
                // `postingIds`. Its key and files are left in place.
                if (!(matchesDealer || matchesPosting) || record == null) continue
                editor.remove(prefKey)
                touched.add(postingId to record)
            }
            // All removals go out in one commit, so either every matched posting is cleared or
            // none is.
            val committed = editor.commit()
            // Nothing is dropped from the cache and no file is deleted when the commit fails.
            if (!committed) return StoreClearResult(0, true)
            for ((postingId, record) in touched) {
                cache.remove(postingId)
                for (c in record.clips) {
                    runCatching { File(c.filePath).delete() }
                }
            }
            return StoreClearResult(touched.size, hadError)
        } catch (_: Exception) {
            return StoreClearResult(0, true)
        }
    }

    /** Delete staging files with no matching [StagedVideoClip] record.
     *  Defensive: any error is swallowed. */
    fun sweepOrphans(): Unit = synchronized(lock) {
        runCatching {
            val referenced = HashSet<String>()
            for (prefKey in prefs.all.keys) {
                val postingId = postingIdFromKey(prefKey) ?: continue
                get(postingId)?.clips?.forEach { referenced.add(File(it.filePath).absolutePath) }
            }
            // Any file not named by a readable record is deleted, including the files of records
            // that fail to decode. A null listing deletes nothing.
            filesDir.listFiles()?.forEach { file ->
                if (file.absolutePath !in referenced) {
                    runCatching { file.delete() }
                }
            }
        }
    }

    /** Delete `rec-*`, `reduced-*` and `upload-*` files in `cacheDir/videoclips` that
     *  were last modified before [CACHE_SWEEP_AGE_MILLIS] ago. No-ops if the directory
     *  does not exist. Defensive: any error is swallowed.
     */
    fun sweepCaptureCache() {
        runCatching {
            val dir = File(appContext.cacheDir, "videoclips")
            // This returns from sweepCaptureCache itself, because runCatching is inline.
            if (!dir.isDirectory) return
            val cutoff = System.currentTimeMillis() - CACHE_SWEEP_AGE_MILLIS
            dir.listFiles()?.forEach { file ->
                val name = file.name
                val ours = name.startsWith("rec-") ||
                    name.startsWith("reduced-") ||
                    name.startsWith("upload-")
                // Skips only this entry; the loop goes on with the next file.
                if (!ours || !file.isFile) return@forEach
                // NEVER sweep a file modified within the window.
                // lastModified() == 0L means unreadable/error.
                val modified = file.lastModified()
                // Deletes only when 0 < modified < cutoff. For example, with now = 100,000,000 the
                // cutoff is 56,800,000 (now minus 43,200,000 ms), so a file modified at 50,000,000
                // is deleted. A lastModified() of 0 is never deleted.
                if (modified in 1L until cutoff) {
                    runCatching { file.delete() }
                }
            }
        }
    }

    /**
     * The result also becomes the clip's file name in [attach].
     */
    fun newClientRef(): String = UUID.randomUUID().toString()

    /**
     * For example, posting 42 is stored under "vehicle_42".
     */
    private fun key(postingId: Long): String = "$KEY_PREFIX$postingId"

    private fun postingIdFromKey(prefKey: String): Long? {
        val rest = prefKey.removePrefix(KEY_PREFIX)
        // Yields null when the prefix is absent. For example, "vehicle_42" gives 42, while
        // "vehicle_x" and "other" give null.
        return if (rest == prefKey) null else rest.toLongOrNull()
    }

    private companion object {
        const val FILE_NAME = "lothub_staged_video"
        const val DIR_NAME = "staged_video"
        const val KEY_PREFIX = "vehicle_"

        // Cache files untouched this long are eligible for the startup sweep.
        const val CACHE_SWEEP_AGE_MILLIS = 43_200_000L // 12h
    }
}
