package com.pridaro.lothub.data.diagnostics

/** How sending a diagnostics report ended. */
sealed interface DiagnosticsReportResult {
    /** Stored by the hub; [reference] is the short id the user passes on. */
    data class Sent(val reference: String) : DiagnosticsReportResult

    /** A consent policy kept the report from being sent. */
    data object Blocked : DiagnosticsReportResult

    data object Failed : DiagnosticsReportResult
}
