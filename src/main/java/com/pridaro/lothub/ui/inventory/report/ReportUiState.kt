package com.pridaro.lothub.ui.inventory.report

/** UI state container for the Report screen. */
sealed interface ReportUiState {
    /** Nothing generated yet. */
    data object Idle : ReportUiState
    /** Report generation is in flight. */
    data object Generating : ReportUiState
    /** Report data is ready. */
    data class Ready(val data: ReportData) : ReportUiState
    /** No vehicles to put in a report. */
    data object EmptyNoVehicles : ReportUiState
    /**
     * The failure state holds only a message string, not the exception.
     */
    data class Error(val message: String) : ReportUiState
}
