package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

import com.pridaro.lothub.ui.theme.Spacing

/** The horizontally-scrollable, monospace report. */
@Composable
internal fun ColumnScope.AppProbeReportContent(report: MutableState<String>): Unit =
    Text(
        report.value,
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(Spacing.md),
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
    )
