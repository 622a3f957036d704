package com.pridaro.lothub.data.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.pridaro.lothub.BuildConfig
import com.pridaro.lothub.data.net.HubClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * In-app updates: the hub publishes an [AppUpdateManifest] at
 * `/storage/v1/object/public/app-updates/manifest.json`; a higher version code than this build's
 * is an update, whose APK is downloaded into `cacheDir/updates` (shared through the FileProvider
 * for the installer) and checked before it is offered.
 */
class AppUpdateRepository(
    private val context: Context,
    private val hub: HubClient,
) {
    val currentVersionName: String = BuildConfig.VERSION_NAME
    val currentVersionCode: Int = BuildConfig.VERSION_CODE

    sealed class DownloadResult {
        data class Ok(val apk: File) : DownloadResult()
        data class Failed(val message: String) : DownloadResult()
    }

    /** Available when the manifest is newer than this build, UpToDate when not, Error when it can't be read. */
    suspend fun check(): UpdateState = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("${hub.baseUrl}/storage/v1/object/public/$BUCKET/manifest.json").get().build()
            hub.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext UpdateState.Error("Couldn't check for updates (${resp.code})")
                val manifest = hub.json.decodeFromString(AppUpdateManifest.serializer(), resp.body?.string().orEmpty())
                if (manifest.versionCode > currentVersionCode) UpdateState.Available(manifest) else UpdateState.UpToDate
            }
        } catch (e: IOException) {
            UpdateState.Error("Couldn't reach the update server. Check your connection.")
        } catch (e: Exception) {
            UpdateState.Error("The update information couldn't be read.")
        }
    }

    /**
     * Downloads the manifest's APK, reporting percent done (-1 while the size is unknown), and
     * verifies it: the manifest's size, and an archive of this app at the manifest's version code.
     */
    suspend fun downloadAndVerify(manifest: AppUpdateManifest, onProgress: (Int) -> Unit): DownloadResult =
        withContext(Dispatchers.IO) {
            val apk = File(File(context.cacheDir, "updates").apply { mkdirs() }, "lothub-${manifest.versionCode}.apk")
            try {
                hub.client.newCall(Request.Builder().url(manifest.apkUrl).get().build()).execute().use { resp ->
                    val body = resp.body
                    if (!resp.isSuccessful || body == null) {
                        return@withContext DownloadResult.Failed("The download failed (${resp.code}). Try again.")
                    }
                    val total = manifest.sizeBytes ?: body.contentLength().takeIf { it > 0 }
                    var done = 0L
                    var shown = Int.MIN_VALUE
                    apk.outputStream().use { out ->
                        val input = body.byteStream()
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val pct = if (total != null) (done * 100 / total).toInt().coerceAtMost(100) else -1
                            if (pct != shown) onProgress(pct).also { shown = pct }
                        }
                    }
                }
            } catch (e: IOException) {
                apk.delete()
                return@withContext DownloadResult.Failed("The download stopped. Check your connection and try again.")
            }
            if (manifest.sizeBytes != null && apk.length() != manifest.sizeBytes) {
                apk.delete()
                return@withContext DownloadResult.Failed("The download was incomplete. Try again.")
            }
            val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
            if (info == null || info.packageName != context.packageName ||
                PackageInfoCompat.getLongVersionCode(info) != manifest.versionCode.toLong()
            ) {
                apk.delete()
                return@withContext DownloadResult.Failed("The downloaded file isn't Lot Hub ${manifest.versionName}.")
            }
            DownloadResult.Ok(apk)
        }

    /** Whether this app may open the package installer ("Install unknown apps"). */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    private companion object {
        const val BUCKET = "app-updates"
    }
}
