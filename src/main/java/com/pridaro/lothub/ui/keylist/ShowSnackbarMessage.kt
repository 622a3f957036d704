package com.pridaro.lothub.ui.keylist

import androidx.compose.material3.SnackbarHostState

/** Shows a simple message snackbar and waits for dismissal. */
class ShowSnackbarMessage(
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Suspends until the snackbar is dismissed or times out; it has no action.
     */
    suspend operator fun invoke(message: String) {
        snackbarHostState.showSnackbar(message)
    }
}
