package com.pridaro.lothub.ui.mystats

/** Whole hours and zero-padded minutes: 27_000 seconds gives "7h 30m". */
fun formatHours(seconds: Long): String {
    val minutes = seconds.coerceAtLeast(0) / 60
    return "${minutes / 60}h ${(minutes % 60).toString().padStart(2, '0')}m"
}

/** A span under an hour as minutes and seconds ("4m 05s"); longer spans as [formatHours]. */
fun formatDuration(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0)
    if (safe >= 3600) return formatHours(safe)
    return "${safe / 60}m ${(safe % 60).toString().padStart(2, '0')}s"
}
