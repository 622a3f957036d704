/*
 * Lists the states of a password-change request; only Error carries a message to show.
 */
package com.pridaro.lothub.ui.settings

sealed interface ChangePasswordStatus {
    data object Idle : ChangePasswordStatus
    data object Submitting : ChangePasswordStatus
    data object Success : ChangePasswordStatus
    data class Error(val message: String) : ChangePasswordStatus
}
