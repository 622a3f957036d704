/*
 * Undoes a quick note by deleting it through the view model's notes repository, then reports the
 * result on the model's toast or signed-out flow.
 */
package com.pridaro.lothub.ui.inventory

import com.pridaro.lothub.data.net.ApiResult

internal class UndoQuickNoteAction(
    private val model: InventoryViewModel,
    private val noteId: String,
) {
    suspend fun undo() {
        val api = model.notesRepository.deleteOwn(noteId)
        when (api) {
            is ApiResult.Success -> {
                model.refreshMembership()
                model._toast.tryEmit("Note removed")
            }
            is ApiResult.HttpError -> {
                // An auth-gone error signs out only when no session remains; otherwise it gets the
                // same failure toast as a network error.
                if (model.isAuthGone(api) && !model.authRepository.hasSession()) {
                    model._signedOut.tryEmit(Unit)
                } else {
                    model._toast.tryEmit("Couldn't undo")
                }
            }
            is ApiResult.NetworkError -> model._toast.tryEmit("Couldn't undo")
        }
    }
}
