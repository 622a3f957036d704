/*
 * Shows a consent form for sending a diagnostics report and, once the report is sent, swaps the
 * whole dialog for one showing the returned reference. Four remembered state values drive it.
 * sentReference picks which dialog is composed. sending locks the note field, the buttons and
 * outside dismissal while a report is in flight. error holds the message from the last failed
 * attempt. The network call runs in a coroutine from the composition's scope, and the caller
 * controls visibility through onDismiss.
 */
package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pridaro.lothub.data.diagnostics.DiagnosticsReportResult
import com.pridaro.lothub.data.diagnostics.DiagnosticsReporter
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * The confirmation dialog shown before sending, and the "here is your reference" dialog shown
 * after.
 *
 * Before sending, the dialog explains what the user is agreeing to send. After it succeeds, it
 * shows the reference the user can pass on to whoever is helping them.
 */
@Composable
fun SendDiagnosticsDialog(
    reporter: DiagnosticsReporter,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions; onValueChange caps it at 1000 characters.
    var note by remember { mutableStateOf("") }
    // True from the Send tap until the result is handled, so a second tap cannot start a parallel
    // send.
    var sending by remember { mutableStateOf(false) }
    // Once set, the dialog is showing a reference rather than asking a question.
    var sentReference by remember { mutableStateOf<String?>(null) }
    // Null hides the error text; each new attempt clears it before calling the reporter.
    var error by remember { mutableStateOf<String?>(null) }

    // This scope is cancelled when the dialog leaves composition, which also cancels a send that
    // is still running.
    val scope = rememberCoroutineScope()

    // Once a reference exists, it is shown instead of the form.
    val reference = sentReference
    // The local copy of sentReference lets Kotlin smart-cast it to String, because a delegated
    // property cannot be smart-cast.
    if (reference != null) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Report sent") },
            text = {
                Column {
                    Text(
                        text = "Your reference is",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    // Shown in large display type so the user can read it out or copy it by hand.
                    Text(
                        text = reference,
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(Spacing.md))
                    Text(
                        text = "Give this to whoever is helping you.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                Button(onClick = onDismiss) { Text("Done") }
            },
        )
        // Returning here means only one AlertDialog is composed at a time.
        return
    }

    // Back presses and outside taps are ignored while sending, so the dialog stays composed and
    // its scope is not cancelled mid-call.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text("Send a diagnostics report") },
        text = {
            Column {
                Text(
                    text = "This sends what the app knows about its own work — what is waiting to upload, what is in your print queue, your app version and whether you are on Wi-Fi.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Spacing.sm))
                Text(
                    text = "It does not send your photos, your videos, your location or your password, and it only sends when you tap the button.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(Spacing.lg))
                // take(1000) cuts longer input, so a 1200-character paste keeps only its first
                // 1000 characters.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it.take(1000) },
                    label = { Text("What were you trying to do?") },
                    placeholder = { Text("Optional") },
                    supportingText = {
                        Text("It is included with the report, so do not put anything private in it.")
                    },
                    enabled = !sending,
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )

                // The error text appears only after a Blocked or Failed result and stays until the
                // next tap.
                error?.let {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                enabled = !sending,
                onClick = {
                    sending = true
                    error = null
                    scope.launch {
                        // The note field is disabled while sending, so the note passed here is the
                        // text on screen at the tap.
                        val result = reporter.sendReport(
                            userNote = note,
                            userTriggered = true,
                        )
                        // Each branch sets exactly one outcome, either a reference for the success
                        // view or an error string for the form.
                        when (result) {
                            is DiagnosticsReportResult.Sent -> {
                                // Assigning this recomposes into the reference dialog at the top
                                // of the function.
                                sentReference = result.reference
                            }
                            is DiagnosticsReportResult.Blocked -> {
                                // The consent gate refused to send.
                                error = "Diagnostics sending is currently turned off in your org's consent policy."
                            }
                            is DiagnosticsReportResult.Failed -> {
                                // This generic message is shown without any details from the
                                // Failed result.
                                error = "The report could not be sent. Check that you are signed in and try again."
                            }
                        }
                        // Reset after both outcomes, so after Blocked or Failed the form is
                        // editable again and Send can be retried.
                        sending = false
                    }
                },
            ) {
                // While a send is in flight the button shows a spinner and "Sending…" instead of
                // "Send".
                if (sending) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = Spacing.sm))
                    Text("Sending…")
                } else {
                    Text("Send")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancel") }
        },
    )
}
