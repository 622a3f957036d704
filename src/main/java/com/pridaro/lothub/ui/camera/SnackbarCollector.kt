/*
 * Shows each emitted string as a snackbar. Because showSnackbar suspends until the snackbar is
 * dismissed, collection waits between messages.
 */
package com.pridaro.lothub.ui.camera

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
