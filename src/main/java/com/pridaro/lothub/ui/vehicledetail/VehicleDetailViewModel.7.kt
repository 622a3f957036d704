/*
 * Drives a vehicle detail screen through one state flow that starts as Loading and is later
 * replaced by copies of a Success state, plus one-slot shared flows for sign-out and toast events.
 * Each action first reads the current Success state on the caller's thread and sets a busy marker.
 * It then launches in viewModelScope, calls a repository, and re-reads the state before writing,
 * so a state that left Success during the call is not overwritten. HTTP errors that pass
 * isAuthGone while the auth repository reports no session emit a sign-out event instead of an
 * error. A stock-number change also drops and refetches queued print documents for this posting.
 */
package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.ResendOutcome
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VehicleDetailViewModel(
    savedStateHandle: SavedStateHandle,
    private val vehiclesRepository: VehiclesRepository,
    private val authRepository: AuthRepository,
    private val printQueueStore: PrintQueueStore,
    private val printQueueRepository: PrintQueueRepository,
) : ViewModel() {

    /**
     * checkNotNull throws at construction when the saved state has no postingId, so every method
     * can use it without a null check.
     */
    private val postingId: Long = checkNotNull(savedStateHandle["postingId"])

    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)

    /**
     * The extra slot lets the non-suspending tryEmit hand one event to a busy collector; once that
     * slot is full, another tryEmit fails and its event is lost.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * The busy marker is Saving; each branch below either replaces it or leaves the screen for
     * sign-out.
     */
    private fun applyStockNumber(override: String) {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        _uiState.value = current.copy(stockNumberEdit = StockNumberEditUi.Saving)
        viewModelScope.launch {
            when (val result = vehiclesRepository.setStockNumber(postingId, override)) {
                is ApiResult.Success -> {
                    // The state is read again because it may have changed while setStockNumber was
                    // suspended.
                    val now = _uiState.value as? VehicleDetailUiState.Success
                    if (now != null) {
                        _uiState.value = now.copy(
                            vehicle = now.vehicle.copy(stockNumber = result.data.stockNumber),
                            stockNumberEdit = StockNumberEditUi.Idle,
                        )
                    }
                    // Queued print documents still carry the old stock number.
                    if (printQueueStore.contains(postingId)) {
                        // The stale documents are dropped before the refresh, and the refresh runs
                        // in a child coroutine so the toast below is emitted without waiting for
                        // it.
                        printQueueRepository.forgetDocuments(postingId)
                        launch { printQueueRepository.refreshDocuments(postingId) }
                    }
                    _toast.tryEmit("Stock number updated")
                }

                is ApiResult.NetworkError -> {
                    val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
                    _uiState.value = now.copy(
                        stockNumberEdit = StockNumberEditUi.Error(
                            "Couldn't update stock number — check your connection",
                        ),
                    )
                }

                is ApiResult.HttpError -> {
                    // On the sign-out path the edit state is not written at all.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        return@launch
                    }
                    val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
                    _uiState.value = now.copy(
                        stockNumberEdit = StockNumberEditUi.Error(
                            message = stockNumberErrorMessage(result.message),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Map the server's error code to a readable line. The raw code is never shown to the user.
     */
    private fun stockNumberErrorMessage(code: String): String = when (code) {
        "vehicle_not_found" -> "This vehicle couldn't be found"
        "forbidden" -> "Not allowed to update this vehicle"
        "unauthenticated" -> "Not allowed to update this vehicle"
        "bad_request" -> "That stock number isn't valid"
        else -> "Couldn't update stock number"
    }

    /**
     * Re-send the car's photos to AutoClip in the background and report the outcome through [onResult].
     */
    fun resendToAutoclip(onResult: (String) -> Unit) {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // The resending flag is set before the launch, so a second tap while a send is running
        // returns here with no callback.
        if (current.resending) return
        // With no dealer id the callback runs at once and the state is left unchanged.
        val dealerId = current.vehicle.dealerId ?: run {
            onResult("This car has no dealership on it, so it cannot be resent.")
            return
        }
        _uiState.value = current.copy(resending = true)
        viewModelScope.launch {
            val message = when (val result = vehiclesRepository.resendToAutoclip(dealerId, postingId)) {
                is ApiResult.Success -> when (val outcome = result.data) {
                    is ResendOutcome.Sent -> buildString {
                        // For example, newCount 5 and deletedAtAutoclip 2 give "Resent: 5 photo(s)
                        // sent, 2 replaced at AutoClip.", and with 0 deleted the text is "Resent:
                        // 5 photo(s) sent."
                        append("Resent: ${outcome.newCount} photo(s) sent")
                        if (outcome.deletedAtAutoclip > 0) {
                            append(", ${outcome.deletedAtAutoclip} replaced at AutoClip.")
                        } else append(".")
                    }
                    ResendOutcome.StillRunning ->
                        "Ids cleared and the send is running. Check back shortly before trying again."
                    is ResendOutcome.Refused ->
                        "AutoClip refused the send (${outcome.reason}). Nothing was charged."
                }
                is ApiResult.NetworkError -> "Could not reach the hub. Nothing was changed."
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // This return skips both clearing resending and calling onResult.
                        _signedOut.tryEmit(Unit); return@launch
                    }
                    "Could not resend: ${result.message}"
                }
            }
            // The flag is cleared only when the state is still Success, but onResult is called
            // either way.
            val now = _uiState.value as? VehicleDetailUiState.Success
            if (now != null) _uiState.value = now.copy(resending = false)
            onResult(message)
        }
    }

    /**
     * Load (or re-load) the decode section. A car with no VIN never shows the section at all; a failed
     * load shows an error state.
     */
    fun loadDecode() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val vin = current.vehicle.vin
        // A null or blank VIN hides the section without a network call.
        if (vin.isNullOrBlank()) {
            _uiState.value = current.copy(decode = DecodeSectionUi.Hidden)
            return
        }
        // hasSiriusXm is reset during the load so a flag from an earlier load isn't shown next to
        // the Loading section.
        _uiState.value = current.copy(decode = DecodeSectionUi.Loading, hasSiriusXm = false)
        viewModelScope.launch {
            val status: DecodeSectionUi
            var sirius = false
            when (val result = vehiclesRepository.getDecodeChoices(postingId)) {
                is ApiResult.Success -> {
                    val d = result.data
                    sirius = d.has_siriusxm
                    val sel = d.current_selection
                    // A selection counts only when trim, exterior or interior is non-blank; a
                    // style id or style name alone does not.
                    val hasSel = listOf(sel?.trim, sel?.exterior, sel?.interior).any { !it.isNullOrBlank() }
                    val hasChoices = d.trim_choices.isNotEmpty() ||
                        d.exterior_color_choices.isNotEmpty() ||
                        d.interior_color_choices.isNotEmpty()
                    val selValues = DecodeSelectionValues(
                        styleVehicleId = sel?.styleVehicleId,
                        styleName = sel?.styleName,
                        trim = sel?.trim,
                        exterior = sel?.exterior,
                        interior = sel?.interior,
                    )
                    // Branch order matters. An undecoded car is hidden, and a stored selection
                    // wins even when review is needed. With no selection and no review, choices
                    // give a Ready section filled from orDecoded, and no choices give Complete.
                    // When review is needed, choices open an editor with the partial selection,
                    // and no choices hide the section.
                    status = when {
                        !d.decoded -> DecodeSectionUi.Hidden
                        hasSel -> DecodeSectionUi.Ready(
                            needsReview = d.needs_review,
                            trimChoices = d.trim_choices,
                            extChoices = d.exterior_color_choices,
                            intChoices = d.interior_color_choices,
                            selection = selValues,
                            stored = true,
                            editing = false,
                            saving = false,
                        )
                        !d.needs_review && hasChoices -> DecodeSectionUi.Ready(
                            needsReview = false,
                            trimChoices = d.trim_choices,
                            extChoices = d.exterior_color_choices,
                            intChoices = d.interior_color_choices,
                            selection = orDecoded(selValues, d, current.vehicle),
                            stored = false,
                            editing = false,
                            saving = false,
                        )
                        !d.needs_review -> DecodeSectionUi.Complete
                        hasChoices -> DecodeSectionUi.Ready(
                            needsReview = true,
                            trimChoices = d.trim_choices,
                            extChoices = d.exterior_color_choices,
                            intChoices = d.interior_color_choices,
                            selection = selValues,
                            stored = false, editing = true, saving = false,
                        )
                        else -> DecodeSectionUi.Hidden
                    }
                }
                is ApiResult.NetworkError -> status = DecodeSectionUi.Error
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        return@launch
                    }
                    // Any HTTP error that doesn't end the session shows the same Error state as a
                    // network failure.
                    status = DecodeSectionUi.Error
                }
            }
            // The result is written only if the screen is still in Success.
            val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
            _uiState.value = now.copy(decode = status, hasSiriusXm = sirius)
            // This runs after the write above, so hasSiriusXm is already true when
            // loadSiriusXmActivated starts.
            if (sirius) loadSiriusXmActivated()
        }
    }

    /**
     * Refresh the decode section from where it is: a no-op while an editor is open or a save is in
     * flight, otherwise a re-read.
     */
    fun refreshDecode() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val decode = current.decode
        // Re-reading here would replace the section with Loading and then server values, which
        // would discard an open editor or a save in progress.
        if (decode is DecodeSectionUi.Ready && (decode.editing || decode.saving)) return
        loadDecode()
    }
}
