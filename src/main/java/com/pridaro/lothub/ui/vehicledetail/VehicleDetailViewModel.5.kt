/*
 * Runs the add-ons row, the add-ons sheet and note posting for one vehicle's detail screen.
 * loadAddons, openAddons, saveAddons and onSendNote act only while _uiState holds a Success with a
 * loaded vehicle. The row's visibility comes from the vehicle's condition, its dealer id, the
 * print queue entry and two concurrent repository calls. The sheet moves from Loading to Ready or
 * Unavailable, then through a saving flag to Hidden, or back to Ready with an error.
 * rememberAddonCapture feeds each fetched or saved capture back into the row, and note results
 * reach the screen through the notes state, the toast flow or the signed-out flow.
 */
package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.CapturedAddendum
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import com.pridaro.lothub.ui.printqueue.AddendumCaptureRequest
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

@Suppress("TooManyFunctions")
class VehicleDetailViewModel(
    val postingId: Long,
    private val authRepository: AuthRepository,
    private val notesRepository: NotesRepository,
    private val printQueueStore: PrintQueueStore,
    // Null when this build has no add-on support.
    private val addendumRepository: AddendumRepository?,
) : ViewModel() {

    /**
     * Starts as Loading, so the four state-reading methods return early until a Success is stored.
     */
    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)

    /**
     * With a buffer of one, a slow collector gets one pending value and a later tryEmit returns
     * false and is lost; with no collector at all the value is dropped.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Transient one-off messages, e.g. note-post failures. */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /** Add-ons button + "add-ons added" check. */
    private val _addonsRow = MutableStateFlow<AddonsRowUi>(AddonsRowUi.Hidden)

    /** The add-ons sheet. */
    private val _addendumSheet = MutableStateFlow<AddendumSheetUi>(AddendumSheetUi.Hidden)

    /**
     * Surface the "Add-ons" button only for a **new** car whose store is known,
     * when add-on support is available; otherwise keep it hidden.
     */
    fun loadAddons() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val repo = addendumRepository
        val vehicle = current.vehicle
        val dealerId = vehicle.dealerId
        // Hidden when there is no repository, no dealer id, or the condition isn't "new".
        if (repo == null || dealerId == null || !isNewVehicle(vehicle)) {
            _addonsRow.value = AddonsRowUi.Hidden
            return
        }
        // The queue entry is read before launching, so the decision reflects the queue at call
        // time.
        val queued = printQueueStore.items.value[postingId]
        // The queued print already carries an addendum document.
        val hubEmittedAddendum = queued?.documents?.any { it.docType == "addendum" } == true
        val knownCaptured = queued?.addendumCaptured == true
        // Kept so that a failed captured fetch (null) doesn't erase a capture the row already
        // showed.
        val previous = _addonsRow.value as? AddonsRowUi.Shown
        viewModelScope.launch {
            // Both fetches run concurrently and runCatching turns any failure into null, so a
            // failed catalogue hides the row.
            val catalogueCall = async { runCatching { repo.catalogue(dealerId) }.getOrNull() }
            val capturedCall = async { runCatching { repo.captured(dealerId, postingId) }.getOrNull() }
            val catalogue = catalogueCall.await()
            val captured = capturedCall.await()
            val captureExists = knownCaptured || captured != null
            _addonsRow.value =
                if (catalogue == null || (hubEmittedAddendum && !captureExists)) {
                    AddonsRowUi.Hidden
                } else {
                    AddonsRowUi.Shown(false, captured ?: previous?.captured, captureExists)
                }
        }
    }

    /** Keeps the row's captured state in step with a freshly fetched or saved capture. */
    private fun rememberAddonCapture(captured: CapturedAddendum?) {
        val shown = _addonsRow.value as? AddonsRowUi.Shown ?: return
        // Positional copy: the first flag resets to false, a null capture keeps the old one, and
        // the third flag never goes back to false once true; e.g. Shown(_, c1, true) with null
        // gives Shown(false, c1, true).
        _addonsRow.value = shown.copy(
            false,
            captured ?: shown.captured,
            captured != null || shown.captureExists,
        )
    }

    fun openAddons() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val title = vehicleDisplayTitle(current.vehicle)
        val repo = addendumRepository
        if (repo == null) {
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "Add-ons aren't available in this build. Tell Morgan which version you're on.",
            )
            return
        }
        val dealerId = current.vehicle.dealerId
        if (dealerId == null) {
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "This car's store isn't recorded, so we don't know whose add-on list to show.",
            )
            return
        }
        // Loading carries postingId so the coroutine can later tell whether its result is still
        // wanted.
        _addendumSheet.value = AddendumSheetUi.Loading(postingId, title)
        viewModelScope.launch {
            val catalogue = runCatching { repo.catalogue(dealerId) }.getOrNull()
            if (catalogue == null) {
                _addendumSheet.value = AddendumSheetUi.Unavailable(
                    postingId,
                    title,
                    "This store's add-on list hasn't reached this phone yet. Get a bar of signal and open this again.",
                )
                return@launch
            }
            // A failed MSRP or capture fetch becomes null and the sheet still opens without it.
            val msrpCents = runCatching { repo.vehicleMsrpCents(dealerId, postingId) }.getOrNull()
            val existing = runCatching { repo.captured(dealerId, postingId) }.getOrNull()
            // The row is updated even if the sheet was closed while fetching.
            rememberAddonCapture(existing)
            // Only fill the sheet if it is still waiting for this car.
            val loading = _addendumSheet.value as? AddendumSheetUi.Loading
            // If dismissAddons ran or the sheet changed meanwhile, the fetched data is discarded
            // rather than reopening the sheet.
            val stillOpen = loading != null && loading.postingId == postingId
            if (!stillOpen) return@launch
            _addendumSheet.value = AddendumSheetUi.Ready(
                postingId,
                title,
                catalogue,
                msrpCents,
                existing,
                false,
                null,
                false,
            )
        }
    }

    fun dismissAddons() {
        _addendumSheet.value = AddendumSheetUi.Hidden
    }

    /**
     * The parameter shadows the property; a save from a sheet for another car, or while a save is
     * running, is ignored.
     */
    fun saveAddons(postingId: Long, request: AddendumCaptureRequest) {
        val repo = addendumRepository ?: return
        val ready = _addendumSheet.value as? AddendumSheetUi.Ready ?: return
        if (ready.postingId != postingId || ready.saving) return
        val dealerId = (_uiState.value as? VehicleDetailUiState.Success)?.vehicle?.dealerId ?: return
        // Setting saving before launching makes a second tap return at the check above.
        _addendumSheet.value = ready.copy(saving = true, error = null)
        viewModelScope.launch {
            runCatching { repo.save(dealerId, postingId, request) }
                .onSuccess { saved ->
                    rememberAddonCapture(saved)
                    _addendumSheet.value = AddendumSheetUi.Hidden
                }
                .onFailure { e ->
                    _addendumSheet.value = ready.copy(saving = false, error = addendumSaveMessage(e.message))
                }
        }
    }

    /**
     * Null, blank and "server_error" give the generic retry text, "unauthenticated" asks to sign
     * in, and any other message is shown as it is.
     */
    private fun addendumSaveMessage(raw: String?): String = when {
        raw.isNullOrBlank() -> "The hub wouldn't save these add-ons. Try again."
        raw == "unauthenticated" -> "You're signed out. Sign in and try again."
        raw == "server_error" -> "The hub wouldn't save these add-ons. Try again."
        else -> raw
    }

    /**
     * Trimmed and lowercased with the root locale, so " New " counts; a null condition is not new.
     */
    private fun isNewVehicle(vehicle: Vehicle): Boolean =
        vehicle.condition?.trim()?.lowercase(Locale.ROOT) == "new"

    fun onSendNote(text: String) {
        val trimmed = text.trim()
        // Blank input is ignored and the note is posted trimmed.
        if (trimmed.isEmpty()) return
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val vehicle = current.vehicle
        val dealerId = vehicle.dealerId
        if (dealerId == null) {
            _toast.tryEmit("Couldn't post note")
            return
        }
        // If notes aren't Ready yet, posting starts from an empty list; the true flag marks the
        // list as sending until a result arrives.
        val ready = current.notes as? NotesUi.Ready ?: NotesUi.Ready(emptyList())
        setNotes(ready.copy(ready.list, true))
        viewModelScope.launch {
            when (val result = notesRepository.add(dealerId, postingId, trimmed)) {
                is ApiResult.Success -> {
                    // Prepend onto the latest list, in case notes changed while posting.
                    val latest = (_uiState.value as? VehicleDetailUiState.Success)?.notes
                    val existing = (latest as? NotesUi.Ready)?.list ?: ready.list
                    setNotes(NotesUi.Ready(listOf(result.data) + existing, false))
                }
                is ApiResult.NetworkError -> {
                    clearSending()
                    _toast.tryEmit("Couldn't post note")
                }
                is ApiResult.HttpError -> {
                    // Only when both checks hold is the signed-out event sent; otherwise this is
                    // handled like a network failure.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        clearSending()
                        _toast.tryEmit("Couldn't post note")
                    }
                }
            }
        }
    }
}
