package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

/**
 * Posts the typed note. On success marks the vehicle as noted (today too), ends the saving state
 * and offers an undo; on failure reports the error, or signs out when the session is gone.
 */
internal suspend fun InventoryViewModel.postQuickNote(postingId: Long, trimmed: String) {
    when (val result = notesRepository.add(dealerId, postingId, trimmed)) {
        is ApiResult.Success -> {
            noteIds = noteIds + postingId
            notedTodayIds = notedTodayIds + postingId
            // Runs after both id sets change, so derived state sees the new note in one pass.
            recompute()
            _quickNote.value = _quickNote.value.copy(isSaving = false, error = null)
            _quickNotePosted.tryEmit(Unit)
            // Carry the saved note id + the posted vehicle for undo
            val note = result.data
            // The undo event needs the server-issued note id, which only exists after success.
            _quickNoteUndoable.tryEmit(QuickNotePosted(noteId = note.id, vehicleId = postingId))
        }
        is ApiResult.NetworkError -> failQuickNote("Couldn't post note")
        is ApiResult.HttpError -> if (isAuthGone(result) && !authRepository.hasSession()) {
            // Ends the saving state before sign-out; failQuickNote is not called on this path.
            _quickNote.value = _quickNote.value.copy(isSaving = false)
            _signedOut.tryEmit(Unit) // session gone → app-wide sign-out
        } else {
            failQuickNote("Couldn't post note")
        }
    }
}
