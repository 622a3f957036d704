package com.pridaro.lothub.ui.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Runtime permissions needed by the camera viewer.
 *
 * `CAMERA` is always required; `WRITE_EXTERNAL_STORAGE` is only requested below API 29.
 */
object CameraPermissions {
    /**
     * Computed once at object initialization, which holds because the SDK level never changes at
     * runtime.
     */
    val requiredPermissions: Array<String> =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else {
            arrayOf(Manifest.permission.CAMERA)
        }

    /**
     * True only when every listed permission is granted.
     */
    fun allGranted(context: Context): Boolean = requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
