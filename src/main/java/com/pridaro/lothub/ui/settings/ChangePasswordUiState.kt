/*
 * Holds the password fields and request status shown by the change-password form.
 */
package com.pridaro.lothub.ui.settings

data class ChangePasswordUiState(
    val currentPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val status: ChangePasswordStatus = ChangePasswordStatus.Idle,
) {
    /**
     * Submitting or Success blocks resubmission until a field edit resets status.
     */
    val canSubmit: Boolean
        get() = currentPassword.isNotBlank() && newPassword.isNotBlank() &&
            confirmPassword.isNotBlank() &&
            status != ChangePasswordStatus.Submitting && status != ChangePasswordStatus.Success
}
