/*
 * Drives the app-update flow by exposing an UpdateState stream that moves through checking and
 * downloading with progress, then to ready-to-install, needs-permission or error. Each action sets
 * a state at once, then launches work on viewModelScope that writes the repository's result into
 * the same flow. After a download that lacks install permission, onReturnFromPermission must be
 * called when the user returns.
 */
package com.pridaro.lothub.ui.updates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.update.AppUpdateManifest
import com.pridaro.lothub.data.update.AppUpdateRepository
import com.pridaro.lothub.data.update.UpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdatesViewModel(
    private val repo: AppUpdateRepository,
    initial: UpdateState = UpdateState.Idle,
) : ViewModel() {

    private val _state = MutableStateFlow(initial)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    val currentVersionName: String get() = repo.currentVersionName
    val currentVersionCode: Int get() = repo.currentVersionCode

    fun check() {
        // Set before launching so the UI shows checking at once.
        _state.value = UpdateState.Checking
        viewModelScope.launch {
            _state.value = repo.check()
        }
    }

    fun download(manifest: AppUpdateManifest) {
        // Progress starts at 0 when sizeBytes is known and at -1 when it is null.
        _state.value = UpdateState.Downloading(
            manifest,
            if (manifest.sizeBytes != null) 0 else -1,
        )
        viewModelScope.launch {
            val result = repo.downloadAndVerify(manifest) { pct ->
                _state.value = UpdateState.Downloading(manifest, pct)
            }
            _state.value = when (result) {
                is AppUpdateRepository.DownloadResult.Ok ->
                    if (repo.canInstall())
                        UpdateState.ReadyToInstall(manifest, result.apk)
                    else
                        UpdateState.NeedsInstallPermission(manifest, result.apk)
                is AppUpdateRepository.DownloadResult.Failed ->
                    UpdateState.Error(result.message)
            }
        }
    }

    /** Moves to ready-to-install once the install permission has been granted. */
    fun onReturnFromPermission() {
        // Only the needs-permission state can advance, and only if the permission is now granted;
        // otherwise the state is left unchanged.
        val s = _state.value
        if (s is UpdateState.NeedsInstallPermission && repo.canInstall()) {
            _state.value = UpdateState.ReadyToInstall(s.manifest, s.apk)
        }
    }
}
