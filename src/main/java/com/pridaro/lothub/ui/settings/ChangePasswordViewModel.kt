/*
 * Drives the change-password form: field edits rewrite uiState, and submit validates locally,
 * marks the state Submitting, then calls authRepository.changePassword in viewModelScope. The
 * ApiResult becomes a cleared form with Success, an Error message, or an event on signedOut.
 * uiState carries everything the form renders, while signedOut is a separate one-shot stream the
 * screen must collect to react to a lost session.
 */
package com.pridaro.lothub.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePasswordViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()

    /** Emitted when this screen observes a 401/403 from changePassword on a dead session. */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy; with
     * no collector the event is dropped.
     */
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    fun onCurrentPasswordChange(value: String) {
        // Like the other two setters, any edit resets status to Idle, clearing a shown Error and
        // re-enabling submit after Success.
        _uiState.update { it.copy(currentPassword = value, status = ChangePasswordStatus.Idle) }
    }

    fun onNewPasswordChange(value: String) {
        _uiState.update { it.copy(newPassword = value, status = ChangePasswordStatus.Idle) }
    }

    fun onConfirmPasswordChange(value: String) {
        _uiState.update { it.copy(confirmPassword = value, status = ChangePasswordStatus.Idle) }
    }

    fun submit() {
        val current = _uiState.value
        // Also stops a double tap, since Submitting makes canSubmit false.
        if (!current.canSubmit) return

        // Checks run in order length, match, difference; e.g. new "abc1234" fails on length before
        // its confirmation is compared.
        if (current.newPassword.length < 8) {
            _uiState.update { it.copy(status = ChangePasswordStatus.Error("New password must be at least 8 characters.")) }
            return
        }
        if (current.newPassword != current.confirmPassword) {
            _uiState.update { it.copy(status = ChangePasswordStatus.Error("New password and confirmation don't match.")) }
            return
        }
        if (current.newPassword == current.currentPassword) {
            _uiState.update { it.copy(status = ChangePasswordStatus.Error("New password must be different from your current password.")) }
            return
        }

        // Set before launching so any submit call during the request returns early.
        _uiState.update { it.copy(status = ChangePasswordStatus.Submitting) }

        viewModelScope.launch {
            when (val result = authRepository.changePassword(current.currentPassword, current.newPassword)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        // Positional copy blanks all three fields and sets Success, in constructor
                        // order.
                        it.copy("", "", "", ChangePasswordStatus.Success)
                    }
                }
                is ApiResult.HttpError -> {
                    // A 401/403 while a session still exists is shown as the server's message
                    // instead.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // The 401/403 came on a session that no longer exists —
                        // treat it as signed out, not a "wrong password" error.
                        _signedOut.tryEmit(Unit)
                    } else {
                        _uiState.update { it.copy(status = ChangePasswordStatus.Error(result.message)) }
                    }
                }
                is ApiResult.NetworkError ->
                    _uiState.update { it.copy(status = ChangePasswordStatus.Error(NO_INTERNET)) }
            }
        }
    }

    /** HTTP 401/403 — a rejected credential or an invalid/expired session. */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)

    private companion object {
        const val NO_INTERNET = "No internet — check your connection"
    }
}
