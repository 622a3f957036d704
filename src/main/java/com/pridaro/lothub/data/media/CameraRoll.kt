/*
 * Looks up camera captures in the device's shared media store: images and videos under DCIM whose
 * added or taken time reaches a window start. Photos come from the query written out in newSince.
 * Videos go through queryNewSince, which applies the same filter to the video table and passes
 * each kept row to a callback. Both paths skip ids in the caller's exclusion set and turn each
 * remaining id into a content URI, and videos are then re-sorted in memory.
 */
package com.pridaro.lothub.data.media

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore

/**
 * Queries the shared on-device media store for camera captures under DCIM
 * that were added or taken since a given start time.
 */
object CameraRoll {

    /**
     * Returns matching photos in the order the media store yields them, date_added ascending then
     * id ascending; the list is empty when nothing matches or the query returns no cursor.
     */
    fun newSince(
        context: Context,
        windowStartMillis: Long,
        excludeMediaIds: Set<Long>,
    ): List<CameraPhoto> {
        val found = mutableListOf<CameraPhoto>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_TAKEN,
        )
        // date_added is compared in seconds and datetaken in milliseconds;
        // a row matches if either column is at or after the window start.
        val windowStartSeconds = windowStartMillis / 1000L

        // From Android 10 the folder is in relative_path; older versions only
        // have the absolute _data path. Only files under DCIM are matched.
        val relativePathColumn =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Images.Media.RELATIVE_PATH
            } else {
                MediaStore.Images.Media.DATA
            }
        // On Android 10 and later the LIKE pattern matches relative paths starting with DCIM, such
        // as DCIM/Camera/; on older versions it matches any absolute path containing a /DCIM/
        // segment.
        val relativePathFilter =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "DCIM%" else "%/DCIM/%"

        val selection = "(${MediaStore.Images.Media.DATE_ADDED} >= ? " +
            "OR ${MediaStore.Images.Media.DATE_TAKEN} >= ?) " +
            "AND $relativePathColumn LIKE ?"
        // The argument order must follow the three placeholders in selection; e.g. a start of
        // 12_345_678 ms gives 12345 for date_added, since integer division drops the remainder,
        // and 12345678 for datetaken.
        val selectionArgs = arrayOf(
            windowStartSeconds.toString(),
            windowStartMillis.toString(),
            relativePathFilter,
        )
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} ASC, ${MediaStore.Images.Media._ID} ASC"

        // A null cursor skips the block and leaves the list empty; use closes the cursor even if
        // reading throws.
        context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)

            while (cursor.moveToNext()) {
                val mediaId = cursor.getLong(idColumn)
                // Excluded ids are dropped before any URI or object is built, so the result never
                // contains them.
                if (mediaId in excludeMediaIds) continue

                // The URI is the images collection URI with the row id appended as its last path
                // segment.
                val uri = ContentUris.withAppendedId(collection, mediaId).toString()
                found.add(CameraPhoto(mediaId, uri))
            }
        }

        return found
    }

    /**
     * Same query as [newSince] but for videos, ordered by capture time
     * (date taken, or date added when missing) and then by media id.
     */
    fun videosNewSince(
        context: Context,
        windowStartMillis: Long,
        excludeMediaIds: Set<Long>,
    ): List<CameraVideo> {
        // Each video is paired with its sort key so the list can be reordered after the query,
        // which itself sorts only by date_added.
        val found = mutableListOf<Pair<Long, CameraVideo>>()
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
        )
        queryNewSince(
            context,
            collection,
            projection,
            windowStartMillis,
            excludeMediaIds,
        ) { cursor, mediaId ->
            val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
            val dateTakenColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)
            val dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)

            // getColumnIndex returns -1 for a column the cursor lacks, so a missing column and a
            // SQL NULL both give null here.
            val mimeType = if (mimeTypeColumn >= 0 && !cursor.isNull(mimeTypeColumn)) {
                cursor.getString(mimeTypeColumn)
            } else {
                null
            }
            val sizeBytes = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                cursor.getLong(sizeColumn)
            } else {
                null
            }
            // A missing or NULL capture time becomes 0, which the sort key below treats as absent.
            val dateTakenMillis = if (dateTakenColumn >= 0 && !cursor.isNull(dateTakenColumn)) {
                cursor.getLong(dateTakenColumn)
            } else {
                0L
            }
            val dateAddedMillis = if (dateAddedColumn >= 0 && !cursor.isNull(dateAddedColumn)) {
                cursor.getLong(dateAddedColumn)
            } else {
                0L
            }

            // Keys are in milliseconds, and the date_added value is in seconds, so it is scaled;
            // e.g. datetaken 0 and date_added 1700 give 1_700_000, while a nonzero datetaken is
            // used as it is.
            val sortMillis = when {
                dateTakenMillis > 0L -> dateTakenMillis
                else -> dateAddedMillis * 1000L
            }
            val uri = ContentUris.withAppendedId(collection, mediaId).toString()
            // A null or blank MIME type defaults to video/mp4, and a size of zero or less is
            // stored as null.
            found.add(
                sortMillis to CameraVideo(
                    mediaId = mediaId,
                    uri = uri,
                    contentType = mimeType?.takeIf { it.isNotBlank() } ?: "video/mp4",
                    sizeBytes = sizeBytes?.takeIf { it > 0L },
                    dateTakenMs = dateTakenMillis,
                    dateAddedSec = dateAddedMillis,
                ),
            )
        }
        // The list is ordered by ascending sort key, ties go to the lower media id, and the keys
        // are then dropped.
        return found
            .sortedWith(compareBy({ it.first }, { it.second.mediaId }))
            .map { it.second }
    }

    /**
     * Runs the DCIM and time-window query against the given collection and calls onRow once per
     * non-excluded row, in date_added then id order, with the cursor already on that row; the
     * cursor is valid only inside the callback.
     */
    private fun queryNewSince(
        context: Context,
        collection: android.net.Uri,
        projection: Array<String>,
        windowStartMillis: Long,
        excludeMediaIds: Set<Long>,
        onRow: (android.database.Cursor, Long) -> Unit,
    ) {
        val windowStartSeconds = windowStartMillis / 1000L
        val relativePathColumn =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Video.Media.RELATIVE_PATH
            } else {
                MediaStore.Video.Media.DATA
            }
        val relativePathFilter =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "DCIM%" else "%/DCIM/%"
        val selection = "(${MediaStore.Video.Media.DATE_ADDED} >= ? " +
            "OR ${MediaStore.Video.Media.DATE_TAKEN} >= ?) " +
            "AND $relativePathColumn LIKE ?"
        val selectionArgs = arrayOf(
            windowStartSeconds.toString(),
            windowStartMillis.toString(),
            relativePathFilter,
        )
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} ASC, ${MediaStore.Video.Media._ID} ASC"

        context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder,
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            while (cursor.moveToNext()) {
                val mediaId = cursor.getLong(idColumn)
                if (mediaId in excludeMediaIds) continue
                onRow(cursor, mediaId)
            }
        }
    }
}
