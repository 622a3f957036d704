package com.pridaro.lothub.ui.login

/**
 * State for [LoginScreen]. Pure data — the ViewModel mutates it via `copy` and the
 * screen renders whatever is current.
 */
data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val status: LoginStatus = LoginStatus.Idle,
) {
    /** The sign-in button is enabled only for non-blank credentials and when not loading. */
    val canSubmit: Boolean
        get() = email.isNotBlank() && password.isNotBlank() && status != LoginStatus.Loading
}
