/*
 * Formats timestamps in America/Chicago for report headers and note lines, and builds the one-line
 * summary of the inventory filters and sort shown on a report. Note timestamps fall back through
 * two parsers and then to the raw text, so a bad stamp never throws.
 */
package com.pridaro.lothub.ui.inventory.report

import com.pridaro.lothub.ui.inventory.ConditionFilter
import com.pridaro.lothub.ui.inventory.InventoryFilters
import com.pridaro.lothub.ui.inventory.SortDirection
import com.pridaro.lothub.ui.inventory.SortField
import com.pridaro.lothub.ui.inventory.directionLabel
import com.pridaro.lothub.ui.inventory.label
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// ── Time formatting ──────────────────────────────────────────────────────────
internal val CENTRAL_ZONE: ZoneId = ZoneId.of("America/Chicago")
private val NOTE_TS_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", Locale.US)
private val GENERATED_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a z", Locale.US)

/** Format an epoch millis as e.g. "May 13, 2026 at 2:34 PM CDT" in America/Chicago. */
internal fun formatGeneratedCentral(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(CENTRAL_ZONE).format(GENERATED_FORMAT)

/** Parse a createdAt string (ISO-8601) and render it in America/Chicago. */
internal fun formatNoteTimestampCentral(createdAt: String): String = try {
    // A string with an explicit offset parses here; if that fails, Instant.parse gets a try before
    // the raw text is shown.
    OffsetDateTime.parse(createdAt).atZoneSameInstant(CENTRAL_ZONE).format(NOTE_TS_FORMAT)
} catch (_: Exception) {
    try {
        Instant.parse(createdAt).atZone(CENTRAL_ZONE).format(NOTE_TS_FORMAT)
    } catch (_: Exception) {
        // Unparseable — show the raw stamp rather than dropping the line entirely.
        createdAt
    }
}

/**
 * A short, plain-English line describing the filters + sort that are active.
 */
internal fun InventoryFilters.reportSummary(photoMax: Int): String {
    val parts = mutableListOf<String>()
    when (condition) {
        ConditionFilter.New -> parts += "New"
        ConditionFilter.Used -> parts += "Used"
        ConditionFilter.All -> {}
    }
    when {
        // photoNoneOnly takes precedence, so the range is not mentioned when it is set.
        photoNoneOnly -> parts += "No photos"
        isPhotoRangeActive(photoMax) -> {
            // Clamps the upper bound for display; with photoMax 40 and photoRangeHigh 99, the part
            // reads "Photos low–40".
            val hi = if (photoRangeHigh > photoMax) photoMax else photoRangeHigh
            parts += "Photos ${photoRangeLow}–${hi}"
        }
    }
    if (photographedToday) parts += "Photographed today"
    if (hideNotedToday) parts += "Hide noted today"
    // The query is trimmed, so a query of only spaces adds no part.
    if (query.trim().isNotEmpty()) parts += "Search \"${query.trim()}\""
    val sortPart = "Sorted by ${sortField.label()} (${sortField.directionLabel(sortDir)})"
    return when {
        // With no parts and the default Stock ascending sort, the line is "All vehicles"; with
        // Used set, it becomes "Used · Sorted by …".
        parts.isEmpty() && sortField == SortField.Stock && sortDir == SortDirection.Asc -> "All vehicles"
        parts.isEmpty() -> sortPart
        else -> parts.joinToString(" · ") + " · " + sortPart
    }
}
