package com.pridaro.lothub.data.media

import android.net.Uri

/**
 * The result of a media scan: every photo/video eligible for purge, kept as two
 * separate lists so the summary can report each kind, plus two counts of what
 * the scan left behind.
 *
 * [protectedSkipped] counts media that was observed but skipped as protected.
 *
 * [recentSkipped] counts media that was observed but skipped as too recent.
 */
data class PurgeScan(
    val photos: List<PurgeCandidate>,
    val videos: List<PurgeCandidate>,
    val protectedSkipped: Int,
    val recentSkipped: Int,
) {
    /** Total items eligible for purge. */
    val count: Int get() = photos.size + videos.size

    /** Total bytes eligible for purge. */
    val bytes: Long get() = photos.sumOf { it.sizeBytes } + videos.sumOf { it.sizeBytes }

    /** Every purgeable URI, photos first, then videos. */
    val uris: List<Uri> get() = photos.map { it.uri } + videos.map { it.uri }
}
