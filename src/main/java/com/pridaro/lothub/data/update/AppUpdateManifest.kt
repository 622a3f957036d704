package com.pridaro.lothub.data.update

import kotlinx.serialization.Serializable

/**
 * Manifiesto de actualización de la app: versión publicada y URL del APK.
 *
 * Campos opcionales: [notes], [sizeBytes].
 */
@Serializable
data class AppUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String? = null,
    val sizeBytes: Long? = null,
)
