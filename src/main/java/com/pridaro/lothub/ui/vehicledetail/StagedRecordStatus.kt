package com.pridaro.lothub.ui.vehicledetail

sealed interface StagedRecordStatus {
    data object Loading : StagedRecordStatus
    data object None : StagedRecordStatus

    /** Staged records held for this vehicle; [pending] and [fromHub] qualify their state. */
    data class Held(val count: Int, val fromHub: Boolean, val pending: Boolean) : StagedRecordStatus
    /**
     * Error still carries a count, unlike None, so a failure need not mean zero records.
     */
    data class Error(val localCount: Int) : StagedRecordStatus
}
