package com.pridaro.lothub.data.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-reminder snooze storage. A snoozed reminder is treated as
 * dismissed-in-the-future-time — not resolved, not forgotten, just quiet
 * until [snoozedUntil] passes.
 *
 * Each reminder id has at most one snooze entry; snoozing again simply
 * overwrites the expiry. Ids cleared via [clear] are removed entirely.
 */
class ReminderSnooze(context: Context) {

    /**
     * The application context is used, so holding this object never keeps an Activity alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("lothub_reminder_snooze", Context.MODE_PRIVATE)

    fun isSnoozed(id: String): Boolean {
        val until = snoozedUntil(id) ?: return false
        return true
    }

    /** Returns the wake-up time (epoch millis) or null if not snoozed. */
    fun snoozedUntil(id: String): Long? {
        // A missing key reads as 0, so 0 and any negative value both mean no snooze.
        val until = prefs.getLong(id, 0L)
        if (until <= 0L) return null
        // Expired entries are removed lazily here, so a read can also write to prefs.
        if (System.currentTimeMillis() >= until) {
            // Expired — clean up and treat as not-snoozed.
            prefs.edit().remove(id).apply()
            return null
        }
        return until
    }

    fun snooze(id: String, hours: Long = DEFAULT_HOURS) {
        // 24 hours adds 86,400,000 ms. Zero or negative hours give an expiry at or before now,
        // which the next read drops.
        val until = System.currentTimeMillis() + hours * 60L * 60L * 1000L
        prefs.edit().putLong(id, until).apply()
    }

    fun clear(id: String) {
        prefs.edit().remove(id).apply()
    }

    /** All active snoozes as (id, expiryMillis). */
    fun active(): List<Pair<String, Long>> {
        // Only ids in ALL are listed, and reading each one also prunes it if it has expired.
        return ALL.mapNotNull { id ->
            snoozedUntil(id)?.let { id to it }
        }
    }

    companion object {
        const val NOT_CLOCKED_IN = "not_clocked_in"
        const val SIRIUSXM = "siriusxm"
        const val BILLING = "billing"

        /** All known reminder ids. */
        val ALL = listOf(NOT_CLOCKED_IN, SIRIUSXM, BILLING)

        /** Default snooze length in hours. */
        const val DEFAULT_HOURS = 24L

        /** Human-readable label for each reminder id. */
        fun label(id: String): String = when (id) {
            NOT_CLOCKED_IN -> "\"You're not clocked in\""
            SIRIUSXM -> "SiriusXM activation reminder"
            BILLING -> "Billing reminder"
            else -> id
        }
    }
}
