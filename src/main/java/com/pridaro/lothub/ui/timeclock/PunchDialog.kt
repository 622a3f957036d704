/*
 * Collects the two optional values for a punch and hands them back through onConfirm; the caller
 * decides what the punch does. Both fields are kept as text and are turned into numbers on each
 * recomposition. The odometer becomes an Int?, and the minutes become a whole number clamped to
 * the ceiling for the punch direction. Nothing is sent until the confirm button is tapped; Cancel
 * and a tap outside both call onDismiss.
 */
package com.pridaro.lothub.ui.timeclock

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Confirms a clock-in or clock-out with an optional odometer reading and how many minutes earlier
 * the punch really happened (up to [maxBackdateMinutes] for a clock-in, [maxClockOutPullbackMinutes]
 * for a clock-out). A blank field is passed on as null / 0.
 */
@Composable
fun PunchDialog(
    prompt: PunchPrompt,
    maxBackdateMinutes: Int,
    maxClockOutPullbackMinutes: Int,
    lastOdometer: Int?,
    lastOdometerLabel: String?,
    onDismiss: () -> Unit,
    onConfirm: (odometer: Int?, backdateMinutes: Int) -> Unit,
) {
    val clockingIn = prompt == PunchPrompt.In
    // The ceiling depends on the direction. With maxBackdateMinutes 15 and
    // maxClockOutPullbackMinutes 5, a clock-out caps entries at 5.
    val maxMinutes = if (clockingIn) maxBackdateMinutes else maxClockOutPullbackMinutes
    // Both fields start blank each time the dialog enters composition, because this state is
    // remembered without a key.
    var odometerText by remember { mutableStateOf("") }
    var minutesText by remember { mutableStateOf("") }
    // Entries above the ceiling are brought down to it.
    val minutes = (minutesText.toIntOrNull() ?: 0).coerceAtMost(maxMinutes)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = { onConfirm(odometerText.toIntOrNull(), minutes) }) {
                Text(if (clockingIn) "Clock in" else "Clock out")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (clockingIn) "Start your shift" else "End your shift") },
        text = {
            Column {
                // Only digits are kept, seven at most, so the text always fits an Int and
                // toIntOrNull returns null only when the field is blank. The last reading shows
                // underneath only when lastOdometer is known, followed by its label after a dot
                // when there is one.
                OutlinedTextField(
                    value = odometerText,
                    onValueChange = { odometerText = it.filter(Char::isDigit).take(7) },
                    label = { Text(if (clockingIn) "Starting odometer" else "Ending odometer") },
                    supportingText = lastOdometer?.let { reading ->
                        { Text("Last reading $reading" + lastOdometerLabel?.let { " · $it" }.orEmpty()) }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(Spacing.md))
                // Only digits are kept, three at most, so 999 is the largest entry before
                // clamping. A blank field counts as 0, meaning the punch happens now. Example:
                // with a ceiling of 30, typing 45 confirms 30.
                OutlinedTextField(
                    value = minutesText,
                    onValueChange = { minutesText = it.filter(Char::isDigit).take(3) },
                    label = { Text(if (clockingIn) "Started minutes ago" else "Stopped minutes ago") },
                    supportingText = { Text("Up to $maxMinutes minutes; blank is now") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
