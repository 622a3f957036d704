/*
 * Shows a modal bottom sheet for posting a short note about one vehicle. The sheet keeps only the
 * typed text; presets, posting progress and the error message come from ui. Each post goes out
 * through onPost with the vehicle's postingId, whether it comes from a preset chip or from the
 * text field. Presets are requested when the sheet opens, and again from the retry button after a
 * failure.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.ui.theme.Spacing

/**
 * A bottom sheet for a quick note on [vehicle]: tap a preset or type a note and post it. Presets are
 * asked for through [onLoadPresets] when the sheet opens.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun QuickNoteSheet(
    vehicle: Vehicle,
    ui: QuickNoteUi,
    onPost: (postingId: Long, body: String) -> Unit,
    onLoadPresets: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed by postingId, so the draft survives rotation but starts empty when the sheet is shown
    // for a different vehicle.
    var text by rememberSaveable(vehicle.postingId) { mutableStateOf("") }
    // Runs once for each vehicle, not on every recomposition.
    LaunchedEffect(vehicle.postingId) { onLoadPresets() }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // Example: year 2019, make null and model Civic give "2019 Civic"; with all three null
            // the title is blank, so the stock number or "this vehicle" is used instead.
            val title = listOfNotNull(vehicle.year?.toString(), vehicle.make, vehicle.model).joinToString(" ")
            Text("Note on ${title.ifBlank { vehicle.stockNumber ?: "this vehicle" }}", style = MaterialTheme.typography.titleMedium)
            when (val presets = ui.presets) {
                PresetsUi.Loading -> Text("Loading presets…", style = MaterialTheme.typography.bodySmall)
                PresetsUi.Error -> TextButton(onClick = onLoadPresets) { Text("Couldn't load presets. Try again.") }
                is PresetsUi.Success -> FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // A chip posts its own body at once and leaves the typed text alone; chips are
                    // disabled while a post is in flight.
                    presets.presets.forEach { preset ->
                        AssistChip(
                            onClick = { onPost(vehicle.postingId, preset.body) },
                            enabled = !ui.posting,
                            label = { Text(preset.body) },
                        )
                    }
                }
            }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Note") },
                modifier = Modifier.fillMaxWidth(),
            )
            ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Blank or whitespace-only text cannot be posted, and the button is disabled while
            // posting, so one tap sends one post.
            Button(
                onClick = { onPost(vehicle.postingId, text) },
                enabled = text.isNotBlank() && !ui.posting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (ui.posting) "Posting…" else "Post note") }
        }
    }
}
