package com.pridaro.lothub.data.update

import java.io.File

/**
 * Observable update lifecycle: checking, downloading (with progress), ready-to-install, and
 * failure are each a distinct state the UI can render.
 */
sealed interface UpdateState {
    /** No update check has run yet. */
    data object Idle : UpdateState

    /** A check against the manifest is in flight. */
    data object Checking : UpdateState

    /** A check completed and this build is current. */
    data object UpToDate : UpdateState

    /** An update is available but its APK has not been downloaded yet. */
    data class Available(
        val manifest: AppUpdateManifest,
    ) : UpdateState

    /** The APK is downloading; [progress] reports how far it got. */
    data class Downloading(
        val manifest: AppUpdateManifest,
        val progress: Int,
    ) : UpdateState

    /** The APK is local; the system installer can be launched. */
    data class ReadyToInstall(
        val manifest: AppUpdateManifest,
        val apk: File,
    ) : UpdateState

    /** The APK is downloaded but this device has not granted "install unknown apps". */
    data class NeedsInstallPermission(
        val manifest: AppUpdateManifest,
        val apk: File,
    ) : UpdateState

    /** Checking, downloading or installing the update failed. */
    data class Error(
        val message: String,
        val canRetry: Boolean = true,
    ) : UpdateState
}
