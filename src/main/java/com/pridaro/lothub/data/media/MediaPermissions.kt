package com.pridaro.lothub.data.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Whether the app may read the shared camera roll. From Android 13 photos and videos have their own
 * permissions; below it one storage permission covers both. A partial grant (Android 14's "selected
 * photos", READ_MEDIA_VISUAL_USER_SELECTED) is not full access.
 */
object MediaPermissions {
    fun hasVideoAccess(context: Context): Boolean =
        granted(context, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE)

    fun hasFullAccess(context: Context): Boolean =
        granted(context, if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
