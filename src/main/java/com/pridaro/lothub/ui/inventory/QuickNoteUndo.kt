package com.pridaro.lothub.ui.inventory

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Shows an "undo" snackbar after a quick note is posted; undoes the post if the user taps it
 * (showSnackbar suspends until dismissed or actioned).
 */
internal suspend fun undoQuickNoteIfRequested(
  posted: QuickNotePosted,
  snackbarHostState: SnackbarHostState,
  viewModel: InventoryViewModel,
) {
  val result =
    snackbarHostState.showSnackbar(
      "Note added",
      actionLabel = "Undo",
      withDismissAction = true,
      duration = SnackbarDuration.Long,
    )
  // Dismissing or timing out keeps the note; only tapping Undo reverts it, using both ids from the
  // post.
  if (result == SnackbarResult.ActionPerformed) {
    viewModel.undoQuickNote(posted.noteId, posted.postingId)
  }
}
