package com.pridaro.lothub.ui.login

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

/**
 * View model for [LoginScreen]. It holds the login UI state and does not navigate;
 * a successful sign-in is reported through [signedIn].
 *
 * The [authRepository] is passed in through the constructor.
 */
class LoginViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    // One-time UI event with no replay; the one-element extra buffer lets tryEmit succeed
    // without suspending while a collector is busy.
    private val _signedIn = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val signedIn: SharedFlow<Unit> = _signedIn.asSharedFlow()

    fun onEmailChange(value: String) {
        // Editing a field resets the status to Idle, which clears any shown error.
        _uiState.update { it.copy(email = value, status = LoginStatus.Idle) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, status = LoginStatus.Idle) }
    }

    /** Submit the current credentials; success emits [signedIn], a failure sets [LoginStatus.Error]. */
    fun signIn() {
        // The request sends this snapshot, so edits made after the tap do not change the
        // credentials sent.
        val current = _uiState.value
        if (!current.canSubmit) return
        // Loading makes canSubmit false, so repeated taps return early until the result arrives.
        _uiState.update { it.copy(status = LoginStatus.Loading) }

        viewModelScope.launch {
            when (val result = authRepository.signIn(current.email, current.password)) {
                is ApiResult.Success -> {
                    // The status returns to Idle before the event is emitted, so the state never
                    // stays Loading after success.
                    _uiState.update { it.copy(status = LoginStatus.Idle) }
                    // With replay 0, the event is dropped if nothing is collecting.
                    _signedIn.tryEmit(Unit)
                }
                is ApiResult.HttpError ->
                    _uiState.update { it.copy(status = LoginStatus.Error(result.message)) }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(status = LoginStatus.Error("No internet — check your connection"))
                }
            }
        }
    }
}
