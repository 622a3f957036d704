package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.launch

class VehicleDetailViewModel(
    private val postingId: Long,
    private val vehiclesRepository: VehiclesRepository,
    private val authRepository: AuthRepository,
    private val notesRepository: NotesRepository,
) : ViewModel() {

    fun onDeleteNote(id: String) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = cur.notes as? NotesUi.Ready ?: return
        // Capture the list before removal so a failed delete can put back exactly what was shown.
        val previous = ready.list
        // The note is removed from the UI before the request completes; a success needs no further
        // change.
        setNotes(ready.copy(list = previous.filterNot { it.id == id }))
        viewModelScope.launch {
            when (val r = notesRepository.deleteOwn(id)) {
                is ApiResult.Success -> Unit // optimistic removal already applied
                is ApiResult.NetworkError -> restoreNotes(previous, "Couldn't delete note")
                is ApiResult.HttpError -> {
                    // An auth failure with no session left signals sign-out instead of restoring;
                    // any other HTTP error rolls back the removal.
                    if (isAuthGone(r) && !authRepository.hasSession()) _signedOut.tryEmit(Unit)
                    else restoreNotes(previous, "Delete rejected")
                }
            }
        }
    }

    // ---- Notes -------------------------------------------------------------------------

    private fun setNotes(notes: NotesUi) {
        (_uiState.value as? VehicleDetailUiState.Success)?.let {
            // Does nothing unless the screen is in Success, so late results after a state change
            // are discarded.
            _uiState.value = it.copy(notes = notes)
        }
    }

    private fun clearSending() {
        val ready = (_uiState.value as? VehicleDetailUiState.Success)?.notes as? NotesUi.Ready ?: return
        setNotes(ready.copy(sending = false))
    }

    private fun restoreNotes(previous: List<VehicleNote>, message: String) {
        setNotes(NotesUi.Ready(list = previous, sending = false))
        _toast.tryEmit(message)
    }

    fun beginEditStockNumber() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Ignored while saving so the in-flight save's state isn't replaced by the editor.
        if (cur.stockNumberEdit is StockNumberEditUi.Saving) return
        _uiState.value = cur.copy(stockNumberEdit = StockNumberEditUi.Editing)
    }

    /** Dismiss the editor without saving. A no-op while a save is in flight. */
    fun cancelEditStockNumber() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        if (cur.stockNumberEdit is StockNumberEditUi.Saving) return
        _uiState.value = cur.copy(stockNumberEdit = StockNumberEditUi.Idle)
    }

    /**
     * Commit a stock number edit. The trimmed value must be 1–40 characters matching
     * [STOCK_NUMBER_CHARS]; anything else is rejected with an inline message rather than saved.
     */
    fun saveStockNumber(raw: String) {
        // Surrounding whitespace is not counted: "  AB-12 " is checked and saved as "AB-12".
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.length > 40 || !STOCK_NUMBER_CHARS.matches(trimmed)) {
            val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
            _uiState.value = cur.copy(
                stockNumberEdit = StockNumberEditUi.Error(
                    "Stock number must be 1-40 characters — letters, digits, spaces, and - _ # . only",
                ),
            )
            return
        }
        applyStockNumber(trimmed)
    }

    /** Clear the stock-number override. */
    fun resetStockNumber() = applyStockNumber(null)

    private fun loadSiriusXmActivated() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        viewModelScope.launch {
            // Failures leave the current activation flag unchanged, with no message.
            when (val res = vehiclesRepository.loadSiriusXmActivated(cur.vehicle.dealerId, postingId)) {
                is ApiResult.Success -> (_uiState.value as? VehicleDetailUiState.Success)
                    ?.let { _uiState.value = it.copy(siriusXmActivated = res.data) }
                is ApiResult.NetworkError, is ApiResult.HttpError -> Unit
            }
        }
    }

    fun setSiriusXmActivated(activated: Boolean) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Only one save runs at a time, so a second toggle during a save is ignored rather than
        // racing it.
        if (cur.siriusXmSaving) return
        // The switch flips at once; the request result either confirms it or reverts it below.
        _uiState.value = cur.copy(siriusXmActivated = activated, siriusXmSaving = true)
        viewModelScope.launch {
            val res = vehiclesRepository.setSiriusXmActivated(cur.vehicle.dealerId, postingId, activated)
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = when (res) {
                    is ApiResult.Success -> {
                        if (activated) {
                            // An outcome is recorded only when activation succeeded; a successful
                            // deactivation records nothing.
                            vehiclesRepository.recordXmOutcome(postingId, cur.vehicle.dealerId, true)
                        }
                        it.copy(siriusXmSaving = false)
                    }
                    is ApiResult.NetworkError, is ApiResult.HttpError -> it.copy(siriusXmActivated = !activated, siriusXmSaving = false)
                }
            }
        }
    }

    fun recordXmOutcome(confirmed: Boolean) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        vehiclesRepository.recordXmOutcome(postingId, cur.vehicle.dealerId, confirmed)
    }

    /**
     * Set (or, with `null`, clear) this vehicle's mileage override. Clearing reloads the vehicle
     * so the feed's mileage shows again.
     */
    fun setMiles(miles: Int?) {
        if (_uiState.value !is VehicleDetailUiState.Success) return
        // Mileage must be 0…9,999,999; out-of-range input is rejected before any request.
        if (miles != null && (miles < 0 || miles > 9_999_999)) {
            _toast.tryEmit("That mileage doesn't look right")
            return
        }
        viewModelScope.launch {
            when (val r = vehiclesRepository.setVehicleMiles(postingId, miles)) {
                is ApiResult.Success -> {
                    // Clearing the override reloads the vehicle; a set value is patched into state
                    // without a reload.
                    if (miles == null) {
                        // Feed takes over again — reload to show its mileage.
                        load()
                        _toast.tryEmit("Using the feed's mileage")
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let {
                            _uiState.value = it.copy(vehicle = it.vehicle.copy(mileage = miles))
                        }
                        _toast.tryEmit("Mileage updated")
                    }
                }
                is ApiResult.NetworkError -> _toast.tryEmit("Couldn't update mileage — check your connection")
                is ApiResult.HttpError -> {
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        _toast.tryEmit(r.message.ifBlank { "Couldn't update mileage" })
                    }
                }
            }
        }
    }

}
