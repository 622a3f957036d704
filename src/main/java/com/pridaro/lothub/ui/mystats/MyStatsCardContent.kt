/*
 * Renders the body of a weekly stats card from a MyStatsUiState held in a Compose State: a row of
 * three headline figures, then a spacer and three labelled lines. Because state.value is read
 * inside this composable, the card recomposes whenever that State changes. Any nullable figure
 * shows an em dash in place of a value.
 */
package com.pridaro.lothub.ui.mystats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pridaro.lothub.ui.theme.Spacing

@Composable
fun ColumnScope.MyStatsCardContent(state: State<MyStatsUiState>) {
    Column(
        modifier = Modifier.padding(Spacing.xl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            BigNumber(
                value = state.value.carsWeek.toString(),
                label = if (state.value.carsWeek == 1) "car" else "cars",
                bold = true,
            )
            BigNumber(
                value = state.value.clockedWeekSeconds?.let { formatHours(it) } ?: "—",
                label = "on the clock",
                bold = true,
            )
            BigNumber(
                value = state.value.milesWeek?.toString() ?: "—",
                label = "miles",
                bold = true,
            )
        }

        Spacer(Modifier.height(Spacing.lg))

        StatLine("Lots", state.value.lotsWeek.toString())
        StatLine("Photos", state.value.photosWeek.toString())
        // This follows the same null-to-dash rule, with non-null values passed through
        // formatDuration.
        StatLine("Average per car", state.value.avgSecondsPerCar?.let { formatDuration(it) } ?: "—")
    }

}
