package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.DecodeChoices
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class VehicleDetailViewModel(
    val postingId: Long,
    private val vehiclesRepository: VehiclesRepository,
    val authRepository: AuthRepository,
    private val carSyncQueue: CarSyncQueue,
    val printQueueRepository: PrintQueueRepository,
) : ViewModel() {

    /**
     * Decode actions stay no-ops until the state becomes Success with a Ready decode section.
     */
    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)
    /**
     * extraBufferCapacity = 1 lets tryEmit succeed without suspending. With no replay, events sent
     * while nothing collects are lost.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)

    // ————— Decode / trim & color —————

    /**
     * Fill in the fields that are still unset, from the vehicle itself or from
     * a decode list that offers exactly one choice.
     */
    private fun DecodeSelectionValues.orDecoded(
        d: DecodeChoices,
        vehicle: Vehicle,
    ): DecodeSelectionValues = copy(
        // The vehicle's own trim first, otherwise a lone non-blank decoded trim.
        trim = trim ?: vehicle.trimOrNull
            ?: d.trim_choices.singleOrNull()?.trim?.takeIf { it.isNotBlank() },
        // The vehicle's own non-blank exterior color first, otherwise the lone
        // exterior_color_choices option, otherwise leave the user to pick.
        exterior = exterior
            ?: vehicle.extColor?.trim()?.takeIf { it.isNotBlank() }
            ?: d.exterior_color_choices.singleOrNull(),
        interior = interior ?: d.interior_color_choices.singleOrNull(),
    )

    /**
     * Enter edit mode for the decode selection. No-op while a save is in flight.
     */
    fun beginEditDecode() {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        // Edit mode cannot be toggled while a save is in flight.
        if (ready.saving) return
        _uiState.value = state.copy(decode = ready.copy(editing = true))
    }

    fun cancelEditDecode() {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        if (ready.saving) return
        _uiState.value = state.copy(decode = ready.copy(editing = false, errorMessage = null))
    }

    /**
     * Save the chosen trim and colors for this vehicle and show the result in
     * the decode section.
     */
    fun saveDecodeSelection(
        trim: String?,
        styleVehicleId: String?,
        styleName: String?,
        exterior: String?,
        interior: String?,
    ) {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        // Require at least one of trim/exterior/interior to be non-blank.
        val hasAnyField =
            !trim.isNullOrBlank() || !exterior.isNullOrBlank() || !interior.isNullOrBlank()
        // Values that are only whitespace count as empty here.
        if (!hasAnyField) {
            _uiState.value = state.copy(decode = ready.copy(errorMessage = "Pick a trim or a color first"))
            return
        }
        // saving is set before the launch so that begin/cancel edit are ignored until the request
        // finishes.
        _uiState.value = state.copy(decode = ready.copy(saving = true, errorMessage = null))
        viewModelScope.launch {
            // The result handlers re-read the state after the call, so a save whose screen is no
            // longer Success with a Ready decode section is dropped silently. On success the
            // selection is replaced by the server's returned values, not the arguments passed in.
            when (val r = vehiclesRepository.saveDecodeSelection(
                postingId = postingId,
                styleVehicleId = styleVehicleId,
                styleName = styleName,
                trim = trim,
                exteriorColor = exterior,
                interiorColor = interior,
            )) {
                is ApiResult.Success -> {
                    (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                        (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                            _uiState.value = s.copy(decode = rd.copy(
                                selection = DecodeSelectionValues(
                                    styleVehicleId = r.data.styleVehicleId,
                                    styleName = r.data.styleName,
                                    trim = r.data.trim,
                                    exterior = r.data.exterior,
                                    interior = r.data.interior,
                                ),
                                saved = true,
                                editing = false,
                                saving = false,
                                errorMessage = null,
                            ))
                        }
                    }
                    // The toast is emitted even when the state update above was skipped. There is
                    // no replay, so it is lost if nothing is collecting.
                    _toast.tryEmit("Trim & colors saved")
                }
                is ApiResult.NetworkError ->
                    (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                        (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                            _uiState.value = s.copy(decode = rd.copy(
                                saving = false,
                                errorMessage = "Couldn't save — check your connection",
                            ))
                        }
                    }
                is ApiResult.HttpError ->
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        // Sign-out is signalled only when the status is 401 or 403 and no session
                        // remains. A 401 or 403 while a session still exists falls through to the
                        // in-section error message.
                        _signedOut.tryEmit(Unit)
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                            (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                                _uiState.value = s.copy(decode = rd.copy(
                                    saving = false,
                                    errorMessage = decodeErrorMessage(r.message),
                                ))
                            }
                        }
                    }
            }
        }
    }

    /**
     * The code here is the error message string, not the HTTP status. "bad_request" reuses the
     * wording shown for an empty selection.
     */
    private fun decodeErrorMessage(code: String?): String = when (code) {
        "forbidden", "unauthorized", "unauthenticated" -> "Not allowed to update this vehicle"
        "bad_request" -> "Pick a trim or a color first"
        else -> "Couldn't save trim & colors"
    }

    /** True for an HTTP error with status 401 or 403. */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)

    override fun onCleared() {
        // Both steps are best-effort; a failure in either is ignored.
        val dealerId = (_uiState.value as? VehicleDetailUiState.Success)?.vehicle?.dealerId
        // dealerId is null unless the state is Success at clear time. runCatching keeps one
        // failing step from stopping the next one or super.onCleared.
        runCatching {
            carSyncQueue.enqueueIfDirty(
                postingId = postingId,
                dealerId = dealerId,
            )
        }
        runCatching {
            printQueueRepository.prefetchOnLeave(postingId)
        }
        super.onCleared()
    }
}
