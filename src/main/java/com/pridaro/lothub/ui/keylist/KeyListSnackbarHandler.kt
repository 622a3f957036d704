/*
 * Displays one KeyListSnackbar event through the shared host and runs its optional callback only
 * when the user taps the action.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/** Shows a [KeyListSnackbar] and invokes its action when tapped. */
class KeyListSnackbarHandler(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke(event: KeyListSnackbar) {
        // Suspends until the snackbar goes away. A close icon appears only when an action label
        // exists, so events without a label simply time out.
        val result = snackbarHostState.showSnackbar(
            message = event.message,
            actionLabel = event.actionLabel,
            withDismissAction = event.actionLabel != null,
            duration = SnackbarDuration.Long,
        )
        if (result == SnackbarResult.ActionPerformed) {
            // onAction may be null even when a label is set, in which case tapping the action does
            // nothing.
            event.onAction?.invoke()
        }
    }
}
