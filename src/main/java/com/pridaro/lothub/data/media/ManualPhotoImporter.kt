package com.pridaro.lothub.data.media

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * Turns photos the user picked (photo picker or document picker) into MediaStore image ids with
 * their content uris, the same form [CameraRoll] gives, so they can be staged like camera captures.
 */
object ManualPhotoImporter {
    data class Resolved(val mediaId: Long, val uri: String)

    /** [failed] counts picks that are not a MediaStore image on this phone. */
    data class Outcome(val resolved: List<Resolved>, val failed: Int)

    fun resolve(context: Context, uris: List<Uri>): Outcome {
        val resolved = uris.mapNotNull { uri ->
            mediaIdOf(context, uri)?.let {
                Resolved(it, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it).toString())
            }
        }
        return Outcome(resolved, uris.size - resolved.size)
    }

    private fun mediaIdOf(context: Context, uri: Uri): Long? = when {
        uri.authority == MediaStore.AUTHORITY -> {
            // Photo-picker uris name their source (content://media/picker/0/<provider>/media/<id>);
            // only the on-device one uses MediaStore ids.
            val segments = uri.pathSegments
            if (segments.firstOrNull()?.startsWith("picker") == true && segments.getOrNull(2) != LOCAL_PICKER) null
            else uri.lastPathSegment?.toLongOrNull()
        }
        // Document picker: the document id is "image:<MediaStore id>".
        uri.authority == MEDIA_DOCUMENTS && DocumentsContract.isDocumentUri(context, uri) ->
            DocumentsContract.getDocumentId(uri).takeIf { it.startsWith("image:") }?.substringAfter(':')?.toLongOrNull()
        else -> null
    }

    private const val LOCAL_PICKER = "com.android.providers.media.photopicker"
    private const val MEDIA_DOCUMENTS = "com.android.providers.media.documents"
}
