package com.pridaro.lothub.ui.photos

/**
 * State of the send step.
 */
sealed interface SendUiState {
    data object Idle : SendUiState

    data object Sending : SendUiState

    data object Queued : SendUiState

    data object Sent : SendUiState

    data object AlreadySent : SendUiState

    /** A send awaiting the user's confirmation. */
    data object Confirming : SendUiState

    data object NotSetUp : SendUiState

    /**
     * reason may be null here, whereas Failed always carries a non-null reason.
     */
    data class NotSwitchedOn(val reason: String?) : SendUiState

    data class Failed(val retryable: Boolean, val reason: String) : SendUiState
}
