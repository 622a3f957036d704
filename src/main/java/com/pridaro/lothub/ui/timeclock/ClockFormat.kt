/*
 * Converts UTC ISO timestamps to epoch millis and renders millis, durations and elapsed time as
 * short display strings. Each ISO helper goes through parseIsoMillis, which yields null on blank
 * or unparseable input; formatClockIso turns that null into "--" and minutesSince returns it.
 */
package com.pridaro.lothub.ui.timeclock

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * No time zone is set, so clock times follow the device's default zone.
 */
private val clockFormat = SimpleDateFormat("h:mm a", Locale.US)

/**
 * Parses an ISO instant into epoch millis (UTC).
 * Tolerates fractional seconds and `+00:00` or `Z` suffixes.
 */
fun parseIsoMillis(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    return try {
        // Any offset other than +00:00 stays in place and makes parsing fail, which returns null.
        val normalized = value.trim()
            .replace(Regex("""\.\d+"""), "")
            .replace(Regex("""\+00:00$"""), "Z")
        val withZone = if (normalized.endsWith("Z")) normalized else "${normalized}Z"
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        parser.parse(withZone)?.time
    } catch (_: Exception) {
        null
    }
}

fun formatClockMillis(millis: Long): String = clockFormat.format(Date(millis))

fun formatClockIso(iso: String?): String {
    val millis = parseIsoMillis(iso) ?: return "--"
    return clockFormat.format(Date(millis))
}

fun formatHoursMinutes(totalMinutes: Long): String {
    // Negative durations show as "0h 00m".
    val safe = totalMinutes.coerceAtLeast(0)
    return "${safe / 60}h ${(safe % 60).toString().padStart(2, '0')}m"
}

fun minutesSince(startIso: String?): Long? {
    val started = parseIsoMillis(startIso) ?: return null
    // Whole minutes, rounded down; a start in the future gives 0.
    return ((System.currentTimeMillis() - started) / 60_000L).coerceAtLeast(0)
}
