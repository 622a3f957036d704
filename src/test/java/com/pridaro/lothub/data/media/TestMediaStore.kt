/*
 * Backs MediaStore's authority in Robolectric tests with an in-memory SQLite database holding
 * "images" and "video" tables. Each call maps a content uri to a table by its second path segment
 * and to a single row by the trailing numeric id. Tests call register() first, then add() to
 * insert rows whose contents can be opened as streams. call() answers a delete request with a
 * PendingIntent the test can fire.
 */
package com.pridaro.lothub.data.media

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The device's media store for tests: images and video tables, queried with the caller's own SQL
 * selection; [add] gives a row its bytes.
 */
class TestMediaStore : ContentProvider() {
    /**
     * A null path gives an in-memory database, so every new provider instance starts empty; both
     * tables share the same columns.
     */
    private val db = SQLiteDatabase.create(null).apply {
        for (t in listOf("images", "video")) {
            execSQL("CREATE TABLE $t (_id INTEGER PRIMARY KEY, date_added INTEGER, datetaken INTEGER, _size INTEGER, relative_path TEXT, mime_type TEXT)")
        }
    }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query(uri.pathSegments[1], projection, selection ?: uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" }, args, null, null, sort)
    /**
     * The new uri is the collection uri with the inserted row's id appended.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[1], null, values))
    /**
     * Deletes the single row named by the uri's last segment; the selection and args passed in are
     * not used.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        db.delete(uri.pathSegments[1], "_id = ?", arrayOf(uri.lastPathSegment))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri): String? = null
    /** MediaStore.createDeleteRequest: the system's confirmation, as an intent the test can answer. */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        // The result is a PendingIntent for the "test.CONFIRM_DELETE" action under the key
        // "result", which a test can fire in place of the user's confirmation.
        putParcelable("result", PendingIntent.getActivity(context, 0, Intent("test.CONFIRM_DELETE"), PendingIntent.FLAG_IMMUTABLE))
    }

    companion object {
        /**
         * Must run before any add(), so inserts reach this provider.
         */
        fun register() = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)

        /** A camera-roll row added at [addedSec] (seconds) under [path], holding [bytes]; returns its uri. */
        fun add(context: Context, collection: Uri, addedSec: Long, path: String = "DCIM/Camera/", bytes: ByteArray = byteArrayOf(1)): Uri {
            val uri = context.contentResolver.insert(collection, ContentValues().apply {
                put("date_added", addedSec); put("datetaken", addedSec * 1000); put("_size", bytes.size); put("relative_path", path)
                put("mime_type", if (collection == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) "video/mp4" else "image/jpeg")
            })!!
            // The row's bytes come from this supplier whenever the uri is opened for reading,
            // since the SQLite table holds only metadata.
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            return uri
        }
    }
}
