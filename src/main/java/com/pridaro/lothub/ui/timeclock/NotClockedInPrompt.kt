package com.pridaro.lothub.ui.timeclock

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.data.timeclock.ClockStatus
import com.pridaro.lothub.data.timeclock.TimeClockRepository

/**
 * Asks a user who opens a car while clocked out to clock in. Shown when
 * [TimeClockRepository.shouldPromptOnCarOpen] holds and the reminder isn't snoozed; "Go to
 * dashboard" calls [onGoToDashboard], "Snooze 4 h" snoozes the reminder, and dismissing it backs
 * the prompt off ([TimeClockRepository.suppressPrompt]).
 */
@Composable
fun NotClockedInPrompt(
    timeClockRepository: TimeClockRepository,
    snooze: ReminderSnooze,
    onGoToDashboard: () -> Unit,
) {
    // Collected so the prompt appears once a clocked-out status arrives.
    val status by timeClockRepository.status.collectAsStateWithLifecycle()
    var closed by remember { mutableStateOf(false) }
    if (closed || status !is ClockStatus.ClockedOut || !timeClockRepository.shouldPromptOnCarOpen() ||
        snooze.isSnoozed(ReminderSnooze.NOT_CLOCKED_IN)
    ) return
    AlertDialog(
        onDismissRequest = {
            timeClockRepository.suppressPrompt()
            closed = true
        },
        title = { Text("You're not clocked in") },
        text = { Text("Clock in from your dashboard before you start on this car.") },
        confirmButton = {
            TextButton(onClick = {
                closed = true
                onGoToDashboard()
            }) { Text("Go to dashboard") }
        },
        dismissButton = {
            TextButton(onClick = {
                snooze.snooze(ReminderSnooze.NOT_CLOCKED_IN, hours = 4)
                closed = true
            }) { Text("Snooze 4 h") }
        },
    )
}
