package com.pridaro.lothub.data.media

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Bulk reclaim of DCIM — the phone's shared camera roll (photos + videos). On API 30+ the whole batch is
 * handed to Android through a single system confirmation (`MediaStore.createDeleteRequest`).
 *
 * A row is deletable only if every gate holds:
 *   - it sits under DCIM, and
 *   - it is at or past the grace window ([GRACE_MILLIS]), and
 *   - it is not protected: its stable `_id` is not in the caller's protection set.
 */
object CameraRollPurge {

    /** Files newer than this are never eligible regardless of other state. */
    const val GRACE_MILLIS: Long = 24L * 60 * 60 * 1000

    /** True on API 30+, where the batched [MediaStore.createDeleteRequest] system confirmation exists. */
    fun usesSystemConfirmation(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    /**
     * Scans DCIM photos and videos against the supplied protection sets and applies the grace-window gate.
     *
     * @param protectedPhotoIds MediaStore ids of still photos that must be kept;
     * @param protectedVideoIds MediaStore ids of clips that must be kept.
     */
    @SuppressLint("InlinedApi")
    fun scan(
        context: Context,
        protectedPhotoIds: Set<Long>,
        protectedVideoIds: Set<Long>,
        nowMillis: Long = System.currentTimeMillis(),
    ): PurgeScan {
        // GRACE_MILLIS is 86,400,000 ms (24 h), so with nowMillis at 1,700,086,400,000 the cutoff
        // is 1,700,000,000,000.
        val graceCutoffMillis = nowMillis - GRACE_MILLIS
        var protectedSkipped = 0
        var withinGraceSkipped = 0

        val photos = ArrayList<PurgeCandidate>()
        queryDcim(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, graceCutoffMillis) { id, size, withinGrace ->
            when {
                // Protection is checked before grace, so a protected row inside the window counts
                // as protected, not as within grace. Photo ids are matched only against the photo
                // set.
                id in protectedPhotoIds -> protectedSkipped++
                withinGrace -> withinGraceSkipped++
                else -> photos.add(
                    PurgeCandidate(id, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), size),
                )
            }
        }

        val videos = ArrayList<PurgeCandidate>()
        queryDcim(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, graceCutoffMillis) { id, size, withinGrace ->
            when {
                id in protectedVideoIds -> protectedSkipped++
                withinGrace -> withinGraceSkipped++
                else -> videos.add(
                    PurgeCandidate(id, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), size),
                )
            }
        }

        return PurgeScan(photos, videos, protectedSkipped, withinGraceSkipped)
    }

    /**
     * Builds the single batched delete request for [uris] (photos + videos together). Null when there is
     * nothing to delete or the platform lacks the API.
     */
    fun deleteRequest(context: Context, uris: List<Uri>): PendingIntent? {
        // Returns null for an empty list instead of asking for an empty confirmation.
        if (uris.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return MediaStore.createDeleteRequest(context.contentResolver, uris)
    }

    /**
     * Best-effort direct deletion, one row at a time. A row that raises a [RecoverableSecurityException]
     * (API 29+) is counted into [PurgeResult.needsConsent]; any other failure into [PurgeResult.failed].
     */
    fun deleteDirectly(context: Context, uris: List<Uri>): PurgeResult {
        var deleted = 0
        var needsConsent = 0
        var failed = 0
        for (uri in uris) {
            try {
                // A delete that matches no row returns 0 and is counted as failed.
                if (context.contentResolver.delete(uri, null, null) > 0) deleted++ else failed++
            } catch (recoverable: Exception) {
                // The version check comes first because RecoverableSecurityException only exists
                // from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    recoverable is RecoverableSecurityException
                ) {
                    needsConsent++
                } else {
                    failed++
                }
            }
        }
        return PurgeResult(deleted, needsConsent, failed)
    }

    /**
     * Inline, so the row lambda can update the caller's local counters and lists.
     */
    private inline fun queryDcim(
        context: Context,
        collection: Uri,
        graceCutoffMillis: Long,
        onRow: (id: Long, sizeBytes: Long, withinGrace: Boolean) -> Unit,
    ) {
        val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val pathColumn = if (scoped) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
        // From API 29 RELATIVE_PATH starts with the top folder, such as "DCIM/Camera/", so a
        // prefix match is enough. Below that, DATA is an absolute path, so "/DCIM/" can appear
        // anywhere in it.
        val dcim = if (scoped) "DCIM%" else "%/DCIM/%"
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.SIZE,
        )
        val selection = "${MediaStore.MediaColumns.DATE_ADDED} <= ? AND $pathColumn LIKE ?"
        // DATE_ADDED is in epoch seconds, so the cutoff of 1,700,000,000,000 ms is passed as
        // "1700000000". Rows imported after the cutoff never reach onRow, so they are not counted
        // as within grace.
        val args = arrayOf((graceCutoffMillis / 1000L).toString(), dcim)
        context.contentResolver.query(collection, projection, selection, args, null)?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val addedCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED)
            val takenCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
            val sizeCol = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // A missing column (index -1) or a null value reads as 0. With DATE_TAKEN at 0,
                // import time alone decides.
                val addedSec = if (addedCol >= 0 && !cursor.isNull(addedCol)) cursor.getLong(addedCol) else 0L
                val takenMs = if (takenCol >= 0 && !cursor.isNull(takenCol)) cursor.getLong(takenCol) else 0L
                val size = if (sizeCol >= 0 && !cursor.isNull(sizeCol)) cursor.getLong(sizeCol) else 0L
                // The later of capture and import time decides whether the row is still inside the grace window
                val captureMillis = maxOf(takenMs, addedSec * 1000L)
                // Negative sizes are clamped to 0. A row exactly at the cutoff is still within
                // grace.
                onRow(id, maxOf(size, 0L), captureMillis >= graceCutoffMillis)
            }
        }
    }
}
