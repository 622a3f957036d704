package com.pridaro.lothub.data.capture

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.pridaro.lothub.data.staged.StoreClearResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CaptureSessionStore(context: Context) {

    private companion object {
        const val FILE_NAME = "lothub_capture"
        const val KEY_ACTIVE = "active_posting_id"
        const val KEY_SESSION_PREFIX = "session_"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    // Mirrors the active posting id held in prefs.
    @Volatile
    private var cachedActivePostingId: Long? = null

    fun openSession(postingId: Long, dealerId: Long?, openedAt: Long) {
        resolveOtherWindows(postingId)
        val existing = session(postingId)
        val base = existing ?: CaptureSession(postingId = postingId, openedAt = openedAt)
        // A null dealerId keeps the stored one; openedAt is always overwritten.
        writeSession(base.copy(dealerId = dealerId ?: base.dealerId, openedAt = openedAt))
    }

    fun startShootingWindow(postingId: Long, at: Long) {
        // Other postings are closed first so only one window stays open.
        resolveOtherWindows(postingId)
        val existing = session(postingId)
        // Restarting an open window keeps its first start: started at 1000, then called at 2000,
        // it stays 1000.
        val startAt = if (existing?.shootingWindowStart?.let { it > 0L } == true) {
            existing.shootingWindowStart
        } else {
            at
        }
        val base = existing ?: CaptureSession(postingId = postingId, openedAt = at)
        writeSession(base.copy(shootingWindowStart = startAt, active = true))
        prefs.edit { putLong(KEY_ACTIVE, postingId) }
        cachedActivePostingId = postingId
    }

    fun endShootingWindow(postingId: Long) {
        // shootingWindowStart is kept, so unresolvedWindows still reports this posting until
        // resolveWindow zeroes it.
        session(postingId)?.let { writeSession(it.copy(active = false)) }
        val activeId = cachedActivePostingId
            ?: prefs.getLong(KEY_ACTIVE, -1L).takeIf { it >= 0 }
        if (activeId == postingId) {
            prefs.edit { remove(KEY_ACTIVE) }
            cachedActivePostingId = null
        }
    }

    /**
     * Idempotent per posting. Closes the capture window of [postingId] and clears it as the
     * active posting if it is the active one.
     */
    fun resolveWindow(postingId: Long) {
        // Zeroing the start is what makes the window resolved; clearing active alone would not.
        session(postingId)?.let { writeSession(it.copy(shootingWindowStart = 0L, active = false)) }
        val activeId = cachedActivePostingId
            ?: prefs.getLong(KEY_ACTIVE, -1L).takeIf { it >= 0 }
        if (activeId == postingId) {
            prefs.edit { remove(KEY_ACTIVE) }
            cachedActivePostingId = null
        }
    }

    /**
     * Closes the capture windows of every posting other than [exceptPostingId], so only one
     * window stays open. The SharedPreferences mutation is wrapped so a persistence failure
     * cannot abort the caller.
     */
    fun resolveOtherWindows(exceptPostingId: Long) {
        try {
            for (key in prefs.all.keys) {
                val id = postingIdFromKey(key) ?: continue
                if (id == exceptPostingId) continue
                val other = session(id) ?: continue
                if (other.shootingWindowStart > 0L || other.active) {
                    try {
                        writeSession(other.copy(shootingWindowStart = 0L, active = false))
                    } catch (_: Exception) {
                        // Best-effort per posting; one failing write must not stop the rest.
                    }
                }
            }
            val activeIsOther = (cachedActivePostingId
                ?: prefs.getLong(KEY_ACTIVE, -1L).takeIf { it >= 0 })
                ?.let { it != exceptPostingId } == true
            if (activeIsOther) {
                prefs.edit { remove(KEY_ACTIVE) }
                cachedActivePostingId = null
            }
        } catch (_: Exception) {
            // Never let window resolution abort the caller.
        }
    }

    /**
     * Posting ids that still hold an unresolved window. Wrapped so a persistence failure can't
     * break the caller.
     */
    fun unresolvedWindows(): Set<Long> {
        val out = mutableSetOf<Long>()
        try {
            for (key in prefs.all.keys) {
                val id = postingIdFromKey(key) ?: continue
                val s = session(id)
                if (s != null && (s.shootingWindowStart > 0L || s.active)) out.add(id)
            }
        } catch (_: Exception) {
        }
        return out
    }

    fun activeSession(): CaptureSession? {
        val activeId = cachedActivePostingId
            ?: prefs.getLong(KEY_ACTIVE, -1L).takeIf { it >= 0 }?.also {
                cachedActivePostingId = it
            }
            ?: return null
        val s = session(activeId)
        // The active pointer alone is not enough; the session must be active and have a start
        // above 0.
        return s.takeIf { it?.active == true && it.shootingWindowStart > 0L }
    }

    fun session(postingId: Long): CaptureSession? {
        val raw = prefs.getString(key(postingId), null) ?: return null
        return try {
            json.decodeFromString<CaptureSession>(raw)
        } catch (_: Exception) {
            // Unreadable JSON counts as no session rather than throwing.
            null
        }
    }

    /**
     * Primes the in-memory active-posting cache from SharedPreferences.
     */
    fun prime() {
        val i = prefs.getLong(KEY_ACTIVE, -1L)
        // Negative stored ids leave the cache empty so later reads fall back to prefs.
        cachedActivePostingId = if (i >= 0) i else null
    }

    /**
     * Drop the capture metadata for [dealerId]'s postings (and [postingIds]). Blocking (commit) -
     * call off the main thread. Returns a partial/failed [StoreClearResult] rather than throwing
     * if prefs can't be read or written.
     */
    fun clearForStore(dealerId: Long?, postingIds: Set<Long>): StoreClearResult {
        var failed = false
        // One editor gathers every removal so they land together in a single commit.
        val editor = prefs.edit()
        val removed = mutableSetOf<Long>()
        try {
            for (key in prefs.all.keys) {
                val id = postingIdFromKey(key) ?: continue
                val matches = try {
                    val s = session(id)
                    // && binds tighter than ||, so a null dealerId matches only ids listed in
                    // postingIds.
                    dealerId != null && s?.dealerId == dealerId || id in postingIds
                } catch (_: Exception) {
                    failed = true; false
                }
                if (matches) {
                    editor.remove(key)
                    removed += id
                }
            }

            val activeId = cachedActivePostingId
                ?: prefs.getLong(KEY_ACTIVE, -1L).takeIf { it >= 0 }
            // The active id is also dropped when it is listed but has no stored session.
            val clearsActive = activeId != null && (activeId in removed || activeId in postingIds)
            if (clearsActive) editor.remove(KEY_ACTIVE)

            return if (editor.commit()) {
                // The cache is cleared only after commit succeeds, so a failed commit leaves
                // memory matching disk.
                if (clearsActive) cachedActivePostingId = null
                StoreClearResult(removed.size, failed)
            } else {
                // Nothing was applied, so the removed count is reported as 0.
                StoreClearResult(0, true)
            }
        } catch (_: Exception) {
            return StoreClearResult(0, true)
        }
    }

    private fun writeSession(session: CaptureSession) {
        val encoded = json.encodeToString(session)
        prefs.edit { putString(key(session.postingId), encoded) }
    }

    private fun key(postingId: Long) = KEY_SESSION_PREFIX + postingId

    private fun postingIdFromKey(key: String): Long? {
        val suffix = key.removePrefix(KEY_SESSION_PREFIX)
        // Not one of our session keys (e.g. KEY_ACTIVE in the shared prefs file).
        if (suffix == key) return null
        // A non-numeric suffix gives null and the key is skipped.
        return suffix.toLongOrNull()
    }
}
