/*
 * Shows a dialog with two digit-only text fields for a shift's starting and ending odometer
 * readings, each seeded once from the shift. Each recomposition parses both fields into nullable
 * integers. The derived backwards flag (end below start) marks both fields as errors, and Save is
 * disabled while that flag is set or while busy is true. Save passes the parsed values to onSave,
 * with null for a blank field, while Cancel and a dialog dismiss request call onDismiss. When the
 * shift has a start reading but no end, focus moves to the ending field on first composition.
 */
package com.pridaro.lothub.ui.timeclock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType

import com.pridaro.lothub.data.timeclock.Shift
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Lets the driver enter or change a shift's odometer readings. Pre-filled with
 * any readings already entered; a missing reading is shown blank.
 */
@Composable
fun MileageDialog(
    shift: Shift,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (start: Int?, end: Int?) -> Unit,
) {
    // State is seeded only on first composition, and a null reading becomes an empty string so the
    // field shows blank.
    var startText by remember { mutableStateOf(shift.odometerStart?.toString().orEmpty()) }
    var endText by remember { mutableStateOf(shift.odometerEnd?.toString().orEmpty()) }
    val endFocus = remember { FocusRequester() }

    // Jump straight to the ending reading when only that one is still missing.
    LaunchedEffect(Unit) {
        // Runs once, keyed on Unit. The focus requester is attached to the ending field below, so
        // the request lands there.
        if (shift.missingEnd && shift.odometerStart != null) endFocus.requestFocus()
    }

    // Blank text parses to null, which reaches onSave as a cleared reading. Because input is
    // capped at seven digits, parsing never overflows Int.
    val start = startText.toIntOrNull()
    val end = endText.toIntOrNull()
    // Only judged when both readings parse: start 1200 with end 1150 is backwards, while a blank
    // end never is.
    val backwards = start != null && end != null && end < start

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(start, end) },
                enabled = !busy && !backwards,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Enter odometer readings") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Enter your odometer readings. You can add or change " +
                        "these any time — you don't have to be at your " +
                        "vehicle when you clock in.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Spacing.lg))
                OutlinedTextField(
                    value = startText,
                    onValueChange = { startText = it.filter(Char::isDigit).take(7) },
                    label = { Text("Starting odometer") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = backwards,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(Spacing.md))
                OutlinedTextField(
                    value = endText,
                    onValueChange = { endText = it.filter(Char::isDigit).take(7) },
                    label = { Text("Ending odometer") },
                    supportingText = {
                        Text(
                            when {
                                backwards -> "Less than the starting odometer"
                                // With start 1200 and end 1250 this shows "50 miles this shift".
                                // The result cannot be negative here because the backwards case is
                                // matched first.
                                start != null && end != null -> "${end - start} miles this shift"
                                else -> "Edit and save any time before the next shift"
                            },
                        )
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = backwards,
                    modifier = Modifier.fillMaxWidth().focusRequester(endFocus),
                )
            }
        },
    )
}
