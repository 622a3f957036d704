package com.pridaro.lothub.ui.keylist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.KeyListItem
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.inventory.PresetsUi
import com.pridaro.lothub.ui.inventory.QuickNotePosted
import com.pridaro.lothub.ui.inventory.QuickNoteUi
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Key list screen state. Every action is optimistic: the list changes at once and is rolled back
 * if the request fails.
 */
class KeyListViewModel(
    private val keyListRepository: KeyListRepository,
    private val storesRepository: StoresRepository,
    private val authRepository: AuthRepository,
    private val notesRepository: NotesRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<KeyListUiState>(KeyListUiState.Loading)
    val uiState: StateFlow<KeyListUiState> = _uiState.asStateFlow()

    /** Transient messages: failed actions, failed refreshes, undo results. */
    private val _toast = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    /**
     * "Removed #1234 from key list - Undo" snackbar effect.
     */
    private val _snackbar = MutableSharedFlow<KeyListSnackbar>(replay = 0, extraBufferCapacity = 1)
    val snackbar: SharedFlow<KeyListSnackbar> = _snackbar.asSharedFlow()

    private val _signedOut = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    /**
     * In-row quick note composer state: presets, posting flag and last error.
     */
    private val _quickNote = MutableStateFlow(QuickNoteUi())
    val quickNote: StateFlow<QuickNoteUi> = _quickNote.asStateFlow()

    /**
     * Fires once a quick note was posted.
     */
    private val _quickNotePosted = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val quickNotePosted: SharedFlow<Unit> = _quickNotePosted.asSharedFlow()

    // Carries the posted note's id so the UI can offer an undo.
    private val _quickNoteUndoable = MutableSharedFlow<QuickNotePosted>(replay = 0, extraBufferCapacity = 1)
    val quickNoteUndoable: SharedFlow<QuickNotePosted> = _quickNoteUndoable.asSharedFlow()

    /**
     * Stops a second presets request while one is pending. PresetsUi.Loading alone is not used for
     * this.
     */
    private var presetsLoadInFlight = false

    /** dealerId -> store name lookup. */
    private var storeNames: Map<Long, String> = emptyMap()

    /** In-memory only; a fresh process starts without a dealer filter. */
    private var selectedDealerId: Long? = null

    /**
     * The one display ordering for the list: not-yet-collected cars float to the top, then by when
     * the key was added, oldest first within each group (entries without a date last), then by id.
     */
    private val displayComparator: Comparator<KeyListItemUi> =
        compareBy<KeyListItemUi> { it.collected }
            .thenBy(nullsLast<String>()) { it.createdAt }
            .thenBy { it.id }

    init {
        // Loading starts as soon as the view model is created.
        load()
    }

    /** (Re)load the whole list. */
    fun load() {
        _uiState.value = KeyListUiState.Loading
        fetch(isRefresh = false)
    }

    /** Pull-to-refresh. Keeps the current list on screen while refreshing. */
    fun refresh() {
        val current = _uiState.value
        // In any other state the screen is left as is; a failed refresh from there still ends in
        // Error.
        if (current is KeyListUiState.Success) {
            _uiState.value = current.copy(isRefreshing = true)
        }
        fetch(isRefresh = true)
    }

    /**
     * Picks a dealer filter, or clears it with null. A dealer that has no item in the current
     * list is ignored.
     */
    fun onDealerFilterChange(dealerId: Long?) {
        // Filtering applies only to a loaded, non-empty list.
        val current = _uiState.value as? KeyListUiState.Success ?: return
        // Picking a dealer with no row would leave nothing visible, so such a pick is dropped.
        if (dealerId != null && current.items.none { it.dealerId == dealerId }) return
        selectedDealerId = dealerId
        _uiState.value = current.copy(selectedDealerId = dealerId)
    }

    /**
     * Silent re-fetch: keeps the current list up and shows no loading or error state; only a lost
     * session is reported.
     */
    fun refreshSilently() {
        viewModelScope.launch {
            // Retried on every fetch while the map is empty, including when the stores call
            // succeeds with no stores.
            if (storeNames.isEmpty()) {
                val storesResult = storesRepository.fetchAllStores()
                if (storesResult is ApiResult.Success) {
                    storeNames = storesResult.data.associate { it.dealerId to it.dealerName }
                }
            }
            // Network errors and rejections other than a lost session are swallowed, so the
            // current list stays as it is.
            when (val result = keyListRepository.list()) {
                is ApiResult.Success -> emitList(result.data)
                is ApiResult.NetworkError -> Unit
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) _signedOut.tryEmit(Unit)
            }
        }
    }

    private fun fetch(isRefresh: Boolean) {
        viewModelScope.launch {
            // Store names first so the first emission already carries store names. Best-effort:
            // a failure here must not fail the list itself.
            if (storeNames.isEmpty()) {
                val storesResult = storesRepository.fetchAllStores()
                if (storesResult is ApiResult.Success) {
                    storeNames = storesResult.data.associate { it.dealerId to it.dealerName }
                }
            }

            when (val result = keyListRepository.list()) {
                is ApiResult.Success -> emitList(result.data)
                is ApiResult.NetworkError -> {
                    // Success is checked when the response arrives, not when the refresh started,
                    // so a load() issued in the meantime turns a failed refresh into the full
                    // Error state.
                    if (isRefresh && _uiState.value is KeyListUiState.Success) {
                        _toast.tryEmit("Couldn't refresh key list")
                        (_uiState.value as? KeyListUiState.Success)?.let { s ->
                            _uiState.value = s.copy(isRefreshing = false)
                        }
                    } else {
                        _uiState.value = KeyListUiState.Error(ErrorKind.Network)
                    }
                }
                is ApiResult.HttpError -> {
                    // A 401 or 403 signs out only when no session is left; while a session still
                    // exists it is handled as an ordinary rejection below.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else if (isRefresh && _uiState.value is KeyListUiState.Success) {
                        // Keep the current list and only report the failed refresh.
                        _toast.tryEmit("Couldn't refresh key list")
                        (_uiState.value as? KeyListUiState.Success)?.let { s ->
                            _uiState.value = s.copy(isRefreshing = false)
                        }
                    } else {
                        _uiState.value = KeyListUiState.Error(ErrorKind.Server)
                    }
                }
            }
        }
    }

    /**
     * storeName is resolved from storeNames at mapping time. Rows mapped before the stores arrive
     * keep a null storeName until the next emission.
     */
    private fun emitList(items: List<KeyListItem>) {
        _uiState.value = successOrEmpty(items.map(::toUi))
    }

    /**
     * Maps the list to its two display states while keeping the in-memory dealer filter alive
     * across a refresh:
     *  - empty list -> [KeyListUiState.Empty], and the filter is dropped;
     *  - otherwise [KeyListUiState.Success], still under a filter only while that dealer is
     *    actually present in the list (as [onDealerFilterChange] requires).
     */
    private fun successOrEmpty(items: List<KeyListItemUi>): KeyListUiState =
        if (items.isEmpty()) {
            selectedDealerId = null
            KeyListUiState.Empty
        } else {
            // The filter survives only if its dealer still has a row. For example, a filter on
            // dealer 7 is reset to null once no item with dealerId 7 comes back.
            val selected = selectedDealerId?.takeIf { id -> items.any { it.dealerId == id } }
            selectedDealerId = selected
            KeyListUiState.Success(sortedForDisplay(items), selectedDealerId = selected)
        }

    /**
     * No vehicle gives the title "Vehicle" and a null dealerId, and such an item cannot take a
     * quick note. A blank stock number becomes null.
     */
    private fun toUi(item: KeyListItem): KeyListItemUi {
        val v = item.vehicle
        return KeyListItemUi(
            id = item.id,
            postingId = item.postingId,
            collected = item.collected,
            createdAt = item.createdAt,
            stockNumber = v?.stockNumber?.takeIf { it.isNotBlank() },
            title = if (v != null) vehicleDisplayTitle(v) else "Vehicle",
            dealerId = v?.dealerId,
            storeName = v?.dealerId?.let(storeNames::get),
            thumbnailUrl = v?.thumbnailUrl,
            vehicle = v,
        )
    }

    private fun sortedForDisplay(items: List<KeyListItemUi>): List<KeyListItemUi> =
        items.sortedWith(displayComparator)

    // -------------------------------------------------------------------------------------------
    // Toggle - optimistic in place, rollback on failure
    // -------------------------------------------------------------------------------------------

    fun onToggleCollected(id: String, collected: Boolean) {
        val current = _uiState.value as? KeyListUiState.Success ?: return
        // Snapshot taken before the flip. revert restores this whole list, so any other optimistic
        // change made while this request is pending is also undone on failure.
        val previous = current.items

        // Flip in place, then re-sort: a just-collected item sinks below the uncollected ones.
        _uiState.value = current.copy(
            items = sortedForDisplay(
                previous.map { if (it.id == id) it.copy(collected = collected) else it },
            ),
        )

        viewModelScope.launch {
            when (val result = keyListRepository.setCollected(id, collected)) {
                is ApiResult.Success -> Unit
                is ApiResult.NetworkError -> revert(previous, "Couldn't update key list")
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        revert(previous, "Key list update rejected")
                    }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // Remove - optimistic, with undo
    // -------------------------------------------------------------------------------------------

    fun onRemoveItem(id: String, postingId: Long) {
        val current = _uiState.value as? KeyListUiState.Success ?: return
        val previous = current.items
        // Null when the id is not in the list; the removal request is still sent, but no undo
        // snackbar can be offered.
        val removed = previous.firstOrNull { it.id == id }
        val remaining = previous.filter { it.id != id }
        val previousFilter = selectedDealerId
        // Removing the last item moves the state to Empty, which also drops the dealer filter.
        _uiState.value = successOrEmpty(remaining)

        viewModelScope.launch {
            when (val result = keyListRepository.remove(postingId)) {
                is ApiResult.Success -> removed?.let { r ->
                    val stock = r.stockNumber?.let { "#$it" } ?: "vehicle"
                    _snackbar.tryEmit(
                        KeyListSnackbar(
                            message = "Removed $stock from key list",
                            actionLabel = "Undo",
                            onAction = { onUndoRemove(r) },
                        ),
                    )
                }
                is ApiResult.NetworkError -> {
                    selectedDealerId = previousFilter
                    revert(previous, "Couldn't remove from key list")
                }
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        selectedDealerId = previousFilter
                        revert(previous, "Remove was rejected")
                    }
            }
        }
    }

    /** Undo re-adds the removed item by its postingId. */
    fun onUndoRemove(item: KeyListItemUi) {
        // Any state other than Success, including Empty, Loading and Error, counts as an empty
        // list, so the restored item alone becomes the new list.
        val current = _uiState.value as? KeyListUiState.Success
        val base = current?.items ?: emptyList()
        // Guards against a repeated Undo tap inserting the same item twice.
        if (base.any { it.id == item.id }) return // already back in the list

        // Without createdAt the re-inserted item sorts last in its group until the re-fetch.
        _uiState.value = successOrEmpty(base + item.copy(createdAt = null))

        viewModelScope.launch {
            when (val result = keyListRepository.add(item.postingId)) {
                // Re-fetch so the re-added entry gets its server data.
                is ApiResult.Success -> refreshSilently()
                is ApiResult.NetworkError ->
                    undoReinsertFailed(item.id, "Couldn't undo — item stays removed")
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        undoReinsertFailed(item.id, "Couldn't undo — item stays removed")
                    }
            }
        }
    }

    /** The Undo could not stick: drop the speculatively re-inserted item and say so. */
    private fun undoReinsertFailed(id: String, message: String) {
        val current = _uiState.value as? KeyListUiState.Success
        // Only this id is dropped, so other changes made since the Undo stay in place.
        val base = current?.items?.filter { it.id != id } ?: emptyList()
        _uiState.value = successOrEmpty(base)
        _toast.tryEmit(message)
    }

    // -------------------------------------------------------------------------------------------
    // Bulk clears - optimistic, rollback on failure
    // -------------------------------------------------------------------------------------------

    /**
     * "Clear collected" with NO dealer filter active hits the single-call endpoint, clearing
     * collected entries across EVERY dealer. With a dealer filter active, only the visible
     * (filtered) collected entries are removed, so a clear while dealer A is picked cannot
     * wipe collected keys that belong to dealer B.
     */
    fun onClearCollected() {
        val current = _uiState.value as? KeyListUiState.Success ?: return
        val previous = current.items
        // Read from the state here, while onClearAll reads the field. successOrEmpty and
        // onDealerFilterChange always write both together.
        val dealer = current.selectedDealerId
        // Targets come from the visible rows. With no filter, though, clearCollected() acts on the
        // server side, so it also clears collected entries that are not in the local list.
        val targets = current.visibleItems.filter { it.collected }
        // Nothing collected is on screen, so no state change and no request.
        if (targets.isEmpty()) return
        val targetIds = targets.map { it.id }.toSet()

        _uiState.value = successOrEmpty(previous.filterNot { it.id in targetIds })

        viewModelScope.launch {
            when (
                val result =
                    if (dealer == null) keyListRepository.clearCollected()
                    else keyListRepository.removeMany(targets.map { it.postingId }, onlyCollected = true)
            ) {
                is ApiResult.Success -> Unit
                is ApiResult.NetworkError -> {
                    selectedDealerId = dealer
                    revert(previous, "Couldn't clear collected keys")
                }
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        selectedDealerId = dealer
                        revert(previous, "Clearing collected keys was rejected")
                    }
            }
        }
    }

    /**
     * "Clear all": a filtered view clears its whole visible set (never the WHOLE list under a
     * pick), the unfiltered view hits the single-call endpoint.
     */
    fun onClearAll() {
        val current = _uiState.value as? KeyListUiState.Success ?: return
        if (current.items.isEmpty()) return
        val previous = current.items
        val previousFilter = selectedDealerId
        val targets = current.visibleItems
        if (targets.isEmpty()) return
        val targetIds = targets.map { it.id }.toSet()

        _uiState.value = successOrEmpty(previous.filterNot { it.id in targetIds })

        viewModelScope.launch {
            when (
                val result =
                    if (previousFilter == null) keyListRepository.clearAll()
                    else keyListRepository.removeMany(targets.map { it.postingId }, onlyCollected = false)
            ) {
                is ApiResult.Success -> Unit
                is ApiResult.NetworkError -> {
                    // Restored before revert, because revert goes through successOrEmpty, which
                    // reads selectedDealerId. The optimistic step nulls it when the list went
                    // empty.
                    selectedDealerId = previousFilter
                    revert(previous, "Couldn't clear key list")
                }
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        selectedDealerId = previousFilter
                        revert(previous, "Clearing key list was rejected")
                    }
            }
        }
    }

    /**
     * Clears the composer's error state and loads the quick-note presets unless they
     * are already loaded or loading. A failed load leaves presets in the error state, so a later
     * call tries again.
     */
    fun ensurePresetsLoaded() {
        // Runs even when loading is skipped, so reopening the composer clears a stale error; the
        // posting flag is left to the post in flight.
        _quickNote.value = _quickNote.value.copy(error = null)
        // Only a Success result is kept. An Error result is fetched again on the next call.
        if (presetsLoadInFlight || _quickNote.value.presets is PresetsUi.Success) return
        presetsLoadInFlight = true
        _quickNote.value = _quickNote.value.copy(presets = PresetsUi.Loading)
        viewModelScope.launch {
            val ui = when (val result = notesRepository.getPresets()) {
                is ApiResult.Success -> PresetsUi.Success(result.data)
                is ApiResult.NetworkError -> PresetsUi.Error
                is ApiResult.HttpError -> PresetsUi.Error
            }
            // The flag is cleared before the result is published, so a call made in reaction to
            // the new state can start a retry.
            presetsLoadInFlight = false
            _quickNote.value = _quickNote.value.copy(presets = ui)
        }
    }

    /**
     * Posts a trimmed note onto the item's vehicle. Blank bodies and taps while a post is in
     * flight are ignored; an item without a dealer fails right away.
     */
    fun postQuickNote(item: KeyListItemUi, body: String) {
        val trimmed = body.trim()
        // posting is set synchronously below, before the launch, so a second tap in the same frame
        // is already blocked.
        if (trimmed.isEmpty() || _quickNote.value.posting) return
        // Fails without a request; the note call needs a dealer id.
        val dealerId = item.dealerId ?: run {
            failQuickNote("This car has no store, so a note can't be filed")
            return
        }
        // Clears the previous error when a new post starts.
        _quickNote.value = _quickNote.value.copy(posting = true, error = null)
        viewModelScope.launch {
            when (val result = notesRepository.add(dealerId, item.postingId, trimmed)) {
                is ApiResult.Success -> {
                    _quickNote.value = _quickNote.value.copy(posting = false, error = null)
                    _quickNotePosted.tryEmit(Unit)
                    // Offer undo with the created note's id.
                    _quickNoteUndoable.tryEmit(QuickNotePosted(result.data.id, item.postingId))
                }
                is ApiResult.NetworkError -> failQuickNote("Couldn't post note")
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // Session is gone: sign out without an error toast.
                        _quickNote.value = _quickNote.value.copy(posting = false)
                        _signedOut.tryEmit(Unit)
                    } else {
                        failQuickNote("Couldn't post note")
                    }
            }
        }
    }

    /**
     * The message is kept on the composer as well as shown as a toast.
     */
    private fun failQuickNote(message: String) {
        _quickNote.value = _quickNote.value.copy(posting = false, error = message)
        _toast.tryEmit(message)
    }

    /**
     * Undoes a just-posted quick note by deleting it, and reports the outcome.
     */
    fun undoQuickNote(noteId: String) {
        viewModelScope.launch {
            when (val result = notesRepository.deleteOwn(noteId)) {
                is ApiResult.Success -> _toast.tryEmit("Note removed")
                is ApiResult.NetworkError -> _toast.tryEmit("Couldn't undo")
                is ApiResult.HttpError ->
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        _toast.tryEmit("Couldn't undo")
                    }
            }
        }
    }

    private fun revert(previous: List<KeyListItemUi>, message: String) {
        // An empty snapshot restores Empty. The filter comes back only if selectedDealerId still
        // holds a dealer that is in the snapshot.
        _uiState.value = successOrEmpty(previous)
        _toast.tryEmit(message)
    }

    /** A 401/403 means the session is gone, not "the server said no". */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)
}
