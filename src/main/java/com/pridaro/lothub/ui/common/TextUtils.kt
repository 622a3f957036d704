package com.pridaro.lothub.ui.common

/**
 * Capitalizes each word of the text and drops blank words (e.g. "NEW TRACTOR" → "New Tractor").
 */
fun String.toTitleCase(): String {
    // Runs of spaces split into empty pieces, which the filter drops.
    return split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            word.lowercase(java.util.Locale.US)
                .replaceFirstChar { it.titlecase(java.util.Locale.US) }
        }
}

/**
 * Formats odometer miles (e.g. 13414 → "13,414 miles"); null when missing or not positive.
 */
fun formatMiles(miles: Int?): String? {
    return if (miles != null && miles > 0) {
        // Locale.US keeps the comma separator whatever the device locale.
        java.lang.String.format(java.util.Locale.US, "%,d miles", miles)
    } else {
        null
    }
}

/**
 * How long ago [iso] (an ISO-8601 instant) was, e.g. "just now", "5 min ago", "3 h ago", "2 d ago";
 * null when it is missing or unparseable.
 */
fun relativeTime(iso: String?): String? {
    val then = iso?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: return null
    val minutes = java.time.Duration.between(then, java.time.Instant.now()).toMinutes()
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> "${minutes / (24 * 60)} d ago"
    }
}
