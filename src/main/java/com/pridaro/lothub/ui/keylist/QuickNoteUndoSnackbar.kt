/*
 * Offers an undo for a quick note that was just posted. It shows a fixed "Note added" snackbar
 * and, if Undo is tapped, asks the view model to undo that note by its id.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.pridaro.lothub.ui.inventory.QuickNotePosted

/** Shows an "added quick note" snackbar with an undo action bound to a [QuickNotePosted]. */
class QuickNoteUndoSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: KeyListViewModel,
) {
    suspend operator fun invoke(posted: QuickNotePosted) {
        // Suspends until the snackbar is dismissed, times out or has its action tapped.
        val result = snackbarHostState.showSnackbar(
            message = "Note added",
            actionLabel = "Undo",
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // Dismissal or timeout keeps the note; only ActionPerformed calls undoQuickNote.
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.undoQuickNote(posted.noteId)
        }
    }
}
