package com.pridaro.lothub.data.guides

import android.content.Context
import java.io.File

/**
 * On-device cache for shoot-guide wireframe images. Files are stored under the app's private
 * `filesDir/shoot_guide_wireframes/` directory, named after their storage path.
 */
object ShootGuideArt {
    private const val DIR_NAME = "shoot_guide_wireframes"

    fun dir(context: Context): File {
        val dir = File(context.applicationContext.filesDir, DIR_NAME)
        // Runs on every lookup, so a deleted folder is recreated; a false result only means it
        // already existed or could not be made.
        dir.mkdirs()
        return dir
    }

    /** The cache location for a wireframe with the given [storagePath]. */
    fun localFile(context: Context, storagePath: String): File = File(dir(context), safeName(storagePath))

    /**
     * The cached wireframe file for [storagePath], or null if the path is null or blank, or the
     * cached file is missing or empty.
     */
    fun existingFile(context: Context, storagePath: String?): File? {
        if (storagePath.isNullOrBlank()) return null
        val candidate = localFile(context, storagePath)
        // A zero-length file is reported as not cached, the same as a missing one.
        return candidate.takeIf { it.exists() && it.length() > 0L }
    }

    /** Replaces every character other than letters, digits, '.', '-' and '_' with '_'. */
    private fun safeName(storagePath: String): String =
        storagePath.map { ch -> if (ch.isLetterOrDigit() || ch == '.' || ch == '-' || ch == '_') ch else '_' }.joinToString("")
}
