package com.pridaro.lothub.data.timeclock

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.pridaro.lothub.LotHubApp

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Fires the clock-out reminder. Checks the live clock state; only when still
 * clocked in does it notify and reschedule a follow-up, otherwise it cancels
 * the reminder and ends without a chain.
 */
class ClockOutReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without the app container there is nothing to check; success, not retry, so the job is
        // not rerun.
        val container = (applicationContext as? LotHubApp)?.container
            ?: return Result.success()
        // A failed refresh is retried later rather than treated as clocked out.
        val status = runCatching { container.timeClockRepository.refresh() }
            .getOrElse { return Result.retry() }
        // NeedsReview also gives null here, so a shift under review gets no further reminders.
        val open = (status as? ClockStatus.ClockedIn)?.shift
        if (open == null) {
            // Not clocked in: clean up and end the chain.
            ClockOutReminder.cancel(applicationContext)
            return Result.success()
        }

        ClockOutReminder.notify(applicationContext, elapsedLabel(open.clockInAt))
        // Follow-up reminder one hour later.
        ClockOutReminder.schedule(applicationContext, 1L)
        return Result.success()
    }

    /** Human "N hours M minutes" elapsed since clock-in, from the UTC ISO timestamp. */
    private fun elapsedLabel(clockInIso: String): String {
        val start = parseIsoMillis(clockInIso) ?: return "a while"
        // A clock-in time in the future gives 0. 125 minutes gives "2 hours 5 minutes", 60 gives
        // "1 hour", 45 gives "45 minutes".
        val minutes = ((System.currentTimeMillis() - start) / 60000).coerceAtLeast(0)
        val hours = minutes / 60
        val rem = minutes % 60
        return when {
            hours <= 0 -> "$rem minutes"
            rem == 0L -> if (hours == 1L) "1 hour" else "$hours hours"
            else -> "${if (hours == 1L) "1 hour" else "$hours hours"} $rem minutes"
        }
    }

    /** Parse an ISO-8601 UTC string into epoch millis (tolerant of fractional seconds). */
    private fun parseIsoMillis(value: String): Long? {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        return try {
            val clean = value.trim()
                .replace(Regex("\\.\\d+"), "")        // drop fractional seconds if present
                .replace(Regex("\\+00:00$"), "Z")     // tolerate an explicit zero offset
            val withZ = if (clean.endsWith("Z")) clean else "${clean}Z"
            // A new formatter per call because SimpleDateFormat is not thread-safe. Locale.US
            // keeps parsing the same on any device locale.
            val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            fmt.parse(withZ)?.time
        } catch (_: Exception) {
            null
        }
    }
}
