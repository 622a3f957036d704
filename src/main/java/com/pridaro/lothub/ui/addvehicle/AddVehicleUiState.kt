package com.pridaro.lothub.ui.addvehicle

/**
 * State for the manual "+ Add vehicle" flow.
 */
data class AddVehicleUiState(
    val phase: AddVehiclePhase = AddVehiclePhase.CaptureVin,

    // Captured VIN.
    val vin: String = "",

    // Form fields.
    val stockNumber: String = "",
    val mileage: String = "",
    /** "new" | "used" | null until the user picks one (required before Save). */
    val condition: String? = null,
) {
    val stockValid: Boolean get() = stockNumber.trim().isNotEmpty()
    /**
     * Spaces are trimmed. Blank, non-numeric, negative or beyond-Int text is invalid, so " 0 "
     * passes and "-5" fails.
     */
    val mileageValid: Boolean get() = mileage.trim().toIntOrNull()?.let { it >= 0 } ?: false
    /**
     * Exact, case-sensitive match, so null fails.
     */
    val conditionValid: Boolean get() = condition == "new" || condition == "used"
    val canSubmit: Boolean
        get() = VinNormalizer.isValid(vin) && stockValid && mileageValid && conditionValid
}
