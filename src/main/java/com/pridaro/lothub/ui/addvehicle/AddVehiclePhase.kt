package com.pridaro.lothub.ui.addvehicle

import com.pridaro.lothub.data.model.ManualVehicleRow

/**
 * Sealed, so a `when` over the phase must cover every case, and adding a phase breaks exhaustive
 * matches until it is handled. AlreadyInInventory may carry no row.
 */
sealed interface AddVehiclePhase {
    /** The VIN is still being captured. */
    data object CaptureVin : AddVehiclePhase

    /** A VIN is captured — show the detail form. */
    data object EnterDetails : AddVehiclePhase

    /** The vehicle is being submitted. */
    data object Submitting : AddVehiclePhase

    /** A fresh row was added to the inventory. */
    data class Added(val vehicle: ManualVehicleRow) : AddVehiclePhase

    /** The VIN is already in the inventory. */
    data class AlreadyInInventory(val vehicle: ManualVehicleRow?) : AddVehiclePhase

    /**
     * Submission failed. [retryable] tells whether re-submitting may succeed.
     */
    data class Failed(val message: String, val retryable: Boolean) : AddVehiclePhase
}
