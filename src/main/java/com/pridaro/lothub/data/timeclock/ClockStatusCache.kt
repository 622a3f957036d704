package com.pridaro.lothub.data.timeclock

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Persists the last-known [ClockStatus]. Best-effort:
 * any IO or parse error returns null.
 *
 * Single key — JSON snapshot of the status kind plus the timestamp the
 * snapshot was written. TTL governs whether [read] returns null.
 */
class ClockStatusCache(context: Context) {

    private val prefs = context.getSharedPreferences("lothub_clock_status", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets a stored snapshot that carries extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    @Serializable
    private data class Snapshot(
        val kind: String,
        val shift: Shift? = null,
        val at: Long,
    )

    fun read(): ClockStatus? {
        val raw = prefs.getString(KEY, null) ?: return null
        /**
         * A corrupt or incompatible stored value is treated as no cache instead of throwing.
         */
        val snap = try {
            json.decodeFromString(Snapshot.serializer(), raw)
        } catch (e: Exception) {
            return null
        }
        /**
         * A snapshot stamped later than now gives a negative age and is kept; 12 hours is
         * 43,200,000 ms.
         */
        val ageMs = System.currentTimeMillis() - snap.at
        // Any snapshot older than MAX_AGE_HOURS is discarded, whatever its kind.
        if (ageMs > MAX_AGE_HOURS * 60 * 60 * 1000L) return null
        /**
         * A kind of "in" or "review" stored without a shift yields null, as does any unrecognised
         * kind.
         */
        return when (snap.kind) {
            "in" -> snap.shift?.let { ClockStatus.ClockedIn(it) }
            "review" -> snap.shift?.let { ClockStatus.NeedsReview(it) }
            "out" -> ClockStatus.ClockedOut
            else -> null
        }
    }

    fun write(status: ClockStatus) {
        val snap = when (status) {
            is ClockStatus.ClockedIn -> Snapshot("in", status.shift, System.currentTimeMillis())
            is ClockStatus.ClockedOut -> Snapshot("out", null, System.currentTimeMillis())
            is ClockStatus.NeedsReview -> Snapshot("review", status.shift, System.currentTimeMillis())
            // Returning here leaves any earlier snapshot in place, so read() may still return it.
            ClockStatus.Unknown -> return  // unknown state is never persisted
        }
        try {
            prefs.edit().putString(KEY, json.encodeToString(Snapshot.serializer(), snap)).apply()
        } catch (e: Exception) {
            /* ignore — caching is best-effort */
        }
    }

    fun clear() {
        try { prefs.edit().remove(KEY).apply() } catch (e: Exception) {}
    }

    private companion object {
        const val KEY = "snapshot"
        // Snapshots older than this are ignored by read().
        const val MAX_AGE_HOURS = 12L
    }
}
