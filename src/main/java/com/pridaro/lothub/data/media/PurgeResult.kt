package com.pridaro.lothub.data.media

/**
 * Counts from a direct delete: rows removed, rows Android only lets the user remove
 * ([needsConsent]), and rows that could not be removed.
 */
data class PurgeResult(
    val deleted: Int,
    val needsConsent: Int,
    val failed: Int,
)
