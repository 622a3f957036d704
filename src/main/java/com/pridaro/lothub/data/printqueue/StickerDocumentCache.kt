package com.pridaro.lothub.data.printqueue

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Disk cache for decoded sticker print-document HTML.
 *
 * One small HTML file per rendered (posting × template × buyers-guide override
 * × background-toggle) variant and decode version, living under `filesDir`
 * rather than `cacheDir`.
 *
 * Freshness is by content, not TTL: every entry is stored under a hash of
 * its [Key.decodeVersion], so [read] only returns an entry written for the
 * same decode version, while [readAnyVersion] returns the newest entry of
 * the variant regardless of version. The filename is the variant prefix
 * followed by the first 32 hex chars of the SHA-256 of the decode version.
 *
 * Best-effort: every operation swallows its IO failures — a cache that cannot
 * read or write degrades to a miss.
 */
class StickerDocumentCache(context: Context) {

    /**
     * Everything that can change the decoded document output, plus the
     * [decodeVersion] freshness stamp. The decode version never enters the
     * variant prefix (see [variantPrefix]), only the filename suffix — that
     * is what lets [readAnyVersion] find entries of any version.
     */
    data class Key(
        val postingId: Long,
        val templateId: String,
        val buyersGuideOverrideId: String?,
        val backgroundOff: Boolean,
        val decodeVersion: String = UNKNOWN_VERSION,
    )

    /**
     * Created on first use, in filesDir, so the system does not clear it the way it may clear
     * cacheDir.
     */
    private val dir: File by lazy { File(context.applicationContext.filesDir, Limits.DIR_NAME).also { it.mkdirs() } }

    /** Cached HTML for [key]'s exact decode version, or `null` on any miss/failure. */
    fun read(key: Key): String? {
        return try {
            val f = fileFor(key)
            if (f.isFile && f.length() > 0) f.readText() else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * HTML cached for [key] under *any* decode version (a file matching its
     * variant prefix), or `null` when none exists / on failure. Picks the
     * newest file when several versions exist.
     */
    fun readAnyVersion(key: Key): String? {
        return try {
            val prefix = variantPrefix(key)
            dir.listFiles()
                ?.filter { it.isFile && it.name.startsWith(prefix) && it.name.endsWith(".html") && it.length() > 0 }
                ?.maxByOrNull { it.lastModified() }
                ?.readText()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Cache [html] under [key]'s exact decode version. The write goes to a
     * temp file that is then renamed over the target, so a torn file is
     * never left under the real name.
     */
    fun write(key: Key, html: String) {
        try {
            // Blank HTML is never cached, and read treats a zero-length file as a miss.
            if (html.isBlank()) return
            val target = fileFor(key)
            val tmp = File(dir, target.name + ".tmp")
            tmp.writeText(html)
            // If the rename fails, the temp file is deleted so it does not linger and count toward
            // the sweep total. Any earlier file under the target name stays in place.
            if (!tmp.renameTo(target)) tmp.delete()
        } catch (_: Exception) {
            // Cache miss next time is fine.
        }
    }

    /** True when [key]'s document for that exact decode version is cached. */
    fun has(key: Key): Boolean {
        return try {
            val f = fileFor(key)
            f.isFile && f.length() > 0
        } catch (_: Exception) {
            false
        }
    }

    /** How many of [keys] (each at its own decode version) are cached. */
    fun readyCount(keys: Collection<Key>): Int =
        keys.count { has(it) }

    /** Drop every cached variant and version of [postingId]. */
    fun invalidate(postingId: Long) {
        try {
            // The trailing dash keeps posting 12 from matching the files of posting 123.
            val prefix = "$postingId-"
            dir.listFiles()?.forEach { f -> if (f.name.startsWith(prefix)) f.delete() }
        } catch (_: Exception) {
            // A missed purge degrades to a stale entry, never a failure.
        }
    }

    /** Wipe the whole cache. */
    fun clear() {
        try {
            dir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {
            // Best-effort hygiene only.
        }
    }

    /**
     * Byte-cap sweep: evicts least-recently-modified files until the total
     * is at or under [maxBytes].
     */
    fun sweep(maxBytes: Long = Limits.MAX_BYTES) {
        try {
            // listFiles returns null when the directory cannot be listed, and that ends the sweep.
            val files = dir.listFiles()?.filter { it.isFile } ?: return
            var total = files.sumOf { it.length() }
            // Under the cap, the sort is skipped entirely.
            if (total <= maxBytes) return
            // Files are evicted oldest first. For example, with 130 MiB stored and a 120 MiB cap,
            // the oldest files go until the running total is at or under 120 MiB.
            for (f in files.sortedBy { it.lastModified() }) {
                if (total <= maxBytes) break
                total -= f.length()
                f.delete()
            }
        } catch (_: Exception) {
            // Sweeping is best-effort; a missed sweep is fine.
        }
    }

    /**
     * The name is the posting id, a dash, 32 hex chars for the variant, a dash, 32 hex chars for
     * the decode version, then ".html".
     */
    private fun fileFor(key: Key): File =
        File(dir, variantPrefix(key) + sha256(key.decodeVersion) + ".html")

    // The filename prefix shared by every decode version of one rendered
    // document variant.
    private fun variantPrefix(key: Key): String =
        key.postingId.toString() + "-" +
            sha256(buildString {
                append(key.templateId).append('|')
                // A null override and an empty override id hash the same, so they share one cached
                // variant. The separators keep "ab"+"c" from hashing like "a"+"bc".
                append(key.buyersGuideOverrideId ?: "").append('|')
                append(key.backgroundOff)
            }) + "-"

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            // 128 bits is plenty for a cache key and keeps filenames short.
            .take(32)

    companion object {
        // Stand-in decode version for entries written without one
        // (see Key.decodeVersion).
        const val UNKNOWN_VERSION = "none"
    }

    private object Limits {
        const val DIR_NAME = "sticker_cache"

        // Default sweep ceiling (120 MiB) — see [sweep].
        const val MAX_BYTES = 120L * 1024 * 1024
    }
}
