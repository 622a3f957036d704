package com.pridaro.lothub.ui.addvehicle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the add-vehicle flow: capture a VIN, enter details, submit once, then show the outcome.
 * Entered fields survive phase changes.
 */
class AddVehicleViewModel(
    /** Numeric dealerId of the store the vehicle is added to. */
    private val storeDealerId: Long,
    /** Human-readable store name — display-only for the header. */
    private val storeName: String,
    private val vehiclesRepository: VehiclesRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AddVehicleUiState())
    val uiState: StateFlow<AddVehicleUiState> = _uiState.asStateFlow()

    /** Store name for the header. */
    val store: String get() = storeName

    /**
     * Called by the barcode analyzer with a raw decoded VIN-shaped string.
     * Advances to [AddVehiclePhase.EnterDetails] only if it normalizes to a VIN;
     * otherwise the scan is ignored.
     */
    fun onVinScanned(vin: String) {
        val normalized = VinNormalizer.normalize(vin) ?: return
        _uiState.update { s -> s.copy(phase = AddVehiclePhase.EnterDetails, vin = normalized) }
    }

    /**
     * Manual-entry escape hatch: normalize what the rep typed and advance to
     * details if it is a valid VIN. Anything else is rejected WITHOUT advancing,
     * and false is returned so the UI can tell the rep.
     */
    fun onManualVinEntered(raw: String): Boolean {
        val normalized = VinNormalizer.normalize(raw) ?: return false
        _uiState.update { s -> s.copy(phase = AddVehiclePhase.EnterDetails, vin = normalized) }
        return true
    }

    /** Re-enter the capture phase. */
    fun rescan() {
        _uiState.update { s -> s.copy(phase = AddVehiclePhase.CaptureVin) }
    }

    fun onStockChange(value: String) {
        // Trimmed at submit; cap input so a paste can't grossly exceed the 40-char limit.
        _uiState.update { s -> s.copy(stockNumber = value.take(40)) }
    }

    fun onMileageChange(value: String) {
        // Digits only; 0–9,999,999 → 7 digits max.
        val cleaned = value.filter(Char::isDigit).take(7)
        _uiState.update { s -> s.copy(mileage = cleaned) }
    }

    fun onConditionChange(value: String) {
        val normalized = value.trim().lowercase()
        // Any other value is ignored and the previous condition is kept.
        if (normalized == "new" || normalized == "used") {
            _uiState.update { s -> s.copy(condition = normalized) }
        }
    }

    fun submit() {
        val current = _uiState.value
        // Submitting is set synchronously below, so a second tap while a request is in flight
        // returns here and only one create call runs.
        if (!current.canSubmit || current.phase == AddVehiclePhase.Submitting) return
        val vin = VinNormalizer.normalize(current.vin) ?: return
        val stock = current.stockNumber.trim()
        // Mileage holds at most 7 digits, so 9,999,999 always fits an Int; an empty field gives
        // null and nothing is submitted.
        val mileage = current.mileage.trim().toIntOrNull() ?: return
        // A null condition stops the submit before any request is made.
        val condition = current.condition?.takeIf { it == "new" || it == "used" } ?: return

        _uiState.update { s -> s.copy(phase = AddVehiclePhase.Submitting) }
        viewModelScope.launch {
            val result = vehiclesRepository.createManualVehicle(storeDealerId, vin, stock, mileage, condition)
            val next =
                when (result) {
                    is ApiResult.Success -> {
                        // Checked before created, so a response carrying both flags shows
                        // AlreadyInInventory.
                        if (result.data.alreadyInInventory) {
                            // Not an error: the VIN is already in the store's inventory.
                            AddVehiclePhase.AlreadyInInventory(result.data.vehicle)
                        } else if (result.data.created && result.data.vehicle != null) {
                            AddVehiclePhase.Added(result.data.vehicle)
                        } else {
                            // A success response that reports neither outcome; let the rep retry.
                            AddVehiclePhase.Failed(
                                "The vehicle couldn't be added. Please try again.",
                                retryable = true,
                            )
                        }
                    }
                    is ApiResult.NetworkError ->
                        AddVehiclePhase.Failed(
                            "No internet connection. Check your connection and try again.",
                            retryable = true,
                        )
                    is ApiResult.HttpError -> mapHttpError(result.code, result.message)
                }
            // Only the phase is replaced; the entered values stay, so retry resubmits them
            // unchanged.
            _uiState.update { it.copy(phase = next) }
        }
    }

    /** Resubmit the SAME VIN/stock/mileage/condition. */
    fun retrySubmit() {
        // Reset first, so a submit that fails its guards leaves the rep on the details step rather
        // than the failure screen.
        _uiState.update { s -> s.copy(phase = AddVehiclePhase.EnterDetails) }
        submit()
    }

    /** Go back to the details step. */
    fun backToDetails() {
        _uiState.update { s -> s.copy(phase = AddVehiclePhase.EnterDetails) }
    }

    private fun mapHttpError(
        code: Int,
        message: String,
    ): AddVehiclePhase =
        when (code) {
            // The server's own message is preferred; the generic hint is used only when it is
            // blank.
            400 ->
                AddVehiclePhase.Failed(
                    message.ifBlank { "Please check the VIN, stock number, and mileage." },
                    retryable = false,
                )
            // Not retryable; resolving it means leaving this screen, as the message says.
            403 ->
                AddVehiclePhase.Failed(
                    "You're not assigned to this store, so you can't add a vehicle here.",
                    retryable = false,
                )
            401 ->
                AddVehiclePhase.Failed(
                    "Your session has expired. Go back and sign in again.",
                    retryable = false,
                )
            else ->
                AddVehiclePhase.Failed(
                    "Something went wrong adding the vehicle. Please try again.",
                    retryable = true,
                )
        }
}
