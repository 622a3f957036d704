/*
 * Holds one dealer's notes and contacts in a single state flow that the screen observes, and runs
 * every repository call in viewModelScope. refresh fetches notes and then contacts, and either
 * records a load error or replaces both lists. Each successful write calls refresh, so the lists
 * always come from the server and are never edited locally. Adds and updates set saving while in
 * flight, but deletes do not. Write failures go into writeError, which stays until clearWriteError
 * runs or the next add or update resets it.
 */
package com.pridaro.lothub.ui.lotnotes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.model.StoreNotesRepository
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads one store's contacts + notes, supports adding both, editing notes and deleting both. */
class LotNotesViewModel(
    private val repository: StoreNotesRepository,
    private val dealerId: Long,
) : ViewModel() {

    /**
     * Only this class writes the mutable flow; the screen reads the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(LotNotesUiState())
    val uiState: StateFlow<LotNotesUiState> = _uiState.asStateFlow()

    init {
        // Building the view model starts a network load straight away.
        refresh()
    }

    fun refresh() {
        _uiState.update { it.copy(loading = true, loadError = null) }
        viewModelScope.launch {
            // The two calls run one after the other, not in parallel, and contacts are still
            // requested when the notes call has failed.
            val notesResult = repository.notesFor(dealerId)
            val contactsResult = repository.contactsFor(dealerId)

            // Surface the load failure rather than silently rendering an empty
            // list.
            val httpErr = (notesResult as? ApiResult.HttpError)
                ?: (contactsResult as? ApiResult.HttpError)
            // An HTTP error from notes takes precedence over one from contacts, and any HTTP error
            // outranks a network error. For example, if notes fails with a NetworkError and
            // contacts with an HttpError, the HTTP message is shown.
            val failureMsg = when {
                httpErr != null -> httpErr.message
                notesResult is ApiResult.NetworkError ||
                    contactsResult is ApiResult.NetworkError -> "No connection"
                else -> null
            }
            if (failureMsg != null) {
                _uiState.update { it.copy(loading = false, loadError = failureMsg) }
                return@launch
            }

            _uiState.update {
                // Reaching here means neither result was an HTTP or network error, and these casts
                // depend on that leaving only Success.
                val notes = (notesResult as ApiResult.Success).data
                val contacts = (contactsResult as ApiResult.Success).data
                // Both lists are replaced wholesale, and the load error is cleared once more.
                it.copy(loading = false, notes = notes, contacts = contacts, loadError = null)
            }
        }
    }

    /**
     * Note writes: surface failure via [LotNotesUiState.writeError] so the user
     * knows the note didn't save.
     */
    fun addNote(title: String, body: String) {
        _uiState.update { it.copy(writeError = null, saving = true) }
        viewModelScope.launch {
            // The new note's sort order is one past the highest among the notes currently loaded,
            // so orders 1, 4 and 2 give 5, and an empty list gives 1. It reads the state from the
            // last refresh, not the server.
            val nextOrder = (_uiState.value.notes.maxOfOrNull { n -> n.sortOrder } ?: 0) + 1
            when (val r = repository.addNote(dealerId, title, body, nextOrder)) {
                is ApiResult.Success -> {
                    // saving is cleared before the reload, so the list's own loading covers
                    // the refresh.
                    _uiState.update { it.copy(saving = false) }
                    // refresh sets loading itself and refetches both lists.
                    refresh()
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(saving = false, writeError = r.message)
                }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(saving = false, writeError = "No connection — not saved")
                }
            }
        }
    }

    fun updateNote(id: String, title: String, body: String) {
        _uiState.update { it.copy(writeError = null, saving = true) }
        viewModelScope.launch {
            // Only the title and body are sent, so the note keeps its existing sort order.
            when (val r = repository.updateNote(id, title, body)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(saving = false) }
                    refresh()
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(saving = false, writeError = r.message)
                }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(saving = false, writeError = "No connection — not saved")
                }
            }
        }
    }

    /**
     * Delete notes must surface failure via [LotNotesUiState.writeError] — the
     * note stays on screen after a failed delete, so without an error the user
     * has no idea it didn't go through.
     */
    fun deleteNote(id: String) {
        // Unlike the add and update calls, this sets no saving flag and does not clear an earlier
        // writeError. On failure the item stays in the list unchanged.
        viewModelScope.launch {
            when (val r = repository.deleteNote(id)) {
                is ApiResult.Success -> refresh()
                is ApiResult.HttpError -> _uiState.update { it.copy(writeError = r.message) }
                is ApiResult.NetworkError ->
                    _uiState.update { it.copy(writeError = "No connection") }
            }
        }
    }

    fun addContact(
        name: String,
        role: String,
        phone: String,
        email: String,
        note: String,
    ) {
        _uiState.update { it.copy(writeError = null, saving = true) }
        viewModelScope.launch {
            // This uses the same rule as notes: one past the highest loaded contact order, or 1
            // when there are no contacts.
            val nextOrder = (_uiState.value.contacts.maxOfOrNull { c -> c.sortOrder } ?: 0) + 1
            when (val r = repository.addContact(dealerId, name, role, phone, email, note, nextOrder)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(saving = false) }
                    refresh()
                }
                is ApiResult.HttpError -> _uiState.update {
                    it.copy(saving = false, writeError = r.message)
                }
                is ApiResult.NetworkError -> _uiState.update {
                    it.copy(saving = false, writeError = "No connection — not saved")
                }
            }
        }
    }

    /**
     * This behaves like deleteNote: a successful delete reloads both lists, and a failure only
     * sets writeError.
     */
    fun deleteContact(id: String) {
        viewModelScope.launch {
            when (val r = repository.deleteContact(id)) {
                is ApiResult.Success -> refresh()
                is ApiResult.HttpError -> _uiState.update { it.copy(writeError = r.message) }
                is ApiResult.NetworkError ->
                    _uiState.update { it.copy(writeError = "No connection") }
            }
        }
    }

    /**
     * The screen calls this after it has shown the error. loading and the lists are left
     * untouched.
     */
    fun clearWriteError() = _uiState.update { it.copy(writeError = null) }
}
