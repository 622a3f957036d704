package com.pridaro.lothub.ui.inventory

import android.content.Context
import com.pridaro.lothub.ui.inventory.report.ReportPdfRenderer
import com.pridaro.lothub.ui.inventory.report.ReportUiState
import java.io.File

/**
 * Renders the given ready report state into a PDF file.
 */
internal suspend fun renderReportFile(
    context: Context,
    state: ReportUiState.Ready,
): File = ReportPdfRenderer.render(context, state.data)
