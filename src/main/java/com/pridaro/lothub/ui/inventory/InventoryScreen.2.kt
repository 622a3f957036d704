package com.pridaro.lothub.ui.inventory

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pridaro.lothub.ui.inventory.report.ReportDelivery
import com.pridaro.lothub.ui.inventory.report.ReportUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows the vehicle notes report state (ready, generating, error, empty, idle),
// builds the report file off the main thread and offers share, print and retry actions.
@Composable
private fun ReportSection(
    state: ReportUiState,
    storeName: String,
    onRenderFailed: () -> Unit,
    onConsumed: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Held across recompositions; null means no delivery dialog is shown.
    var deliverFile by remember { mutableStateOf<File?>(null) }

    when (state) {
        is ReportUiState.Ready -> {
            // Keyed on state.data, so the file is written once per report data; if the state
            // leaves Ready, this branch leaves composition and the write is cancelled.
            LaunchedEffect(state.data) {
                val file = try {
                    // File writing runs on the IO dispatcher so rendering never blocks the main
                    // thread.
                    withContext(Dispatchers.IO) {
                        ReportFileWriter.write(context, state.data, state.format)
                    }
                } catch (e: Exception) {
                    // Any exception from writing becomes null, so every failure reaches
                    // onRenderFailed the same way.
                    null
                }
                if (file != null) {
                    // Set before onConsumed so the file outlives the Ready state: deliverFile is
                    // held outside the when, and its dialog stays open whatever state follows.
                    deliverFile = file
                    onConsumed()
                } else {
                    onRenderFailed()
                }
            }
            // The progress dialog stays up while the file is written, the same as during
            // Generating.
            ReportProgressDialog()
        }
        is ReportUiState.Generating -> ReportProgressDialog()
        is ReportUiState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.semantics {
                        // Gives screen readers a fuller label than the button's short text.
                        contentDescription = "Retry generating the report"
                    },
                ) { Text("Retry") }
            },
            dismissButton = {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.semantics { contentDescription = "Dismiss" },
                ) { Text("Dismiss") }
            },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text("Report failed") },
            text = { Text(state.message) },
        )
        is ReportUiState.EmptyNoVehicles -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.semantics { contentDescription = "OK" },
                ) { Text("OK") }
            },
            icon = { Icon(Icons.Filled.Info, contentDescription = null) },
            title = { Text("No vehicles") },
            text = {
                Text(
                    "There are no vehicles in this store yet. Add a vehicle before " +
                        "generating a notes report.",
                )
            },
        )
        is ReportUiState.Idle -> Unit
    }

    // The one file render produces: share (email) and print both open it.
    deliverFile?.let { file ->
        val subject = "$storeName — vehicle notes report"
        // Each action and a dismiss clear deliverFile, so the dialog closes after one choice and
        // the file is not offered again.
        AlertDialog(
            onDismissRequest = { deliverFile = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        ReportDelivery.share(context, file, subject)
                        deliverFile = null
                    },
                    modifier = Modifier.semantics {
                        contentDescription = "Email or share the report"
                    },
                ) { Text("Email") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        ReportDelivery.print(context, file, "$storeName vehicle notes report")
                        deliverFile = null
                    },
                    modifier = Modifier.semantics {
                        contentDescription = "Print the report"
                    },
                ) { Text("Print") }
            },
            icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
            title = { Text("Report ready") },
            text = { Text("Your report for $storeName is ready. Email it or send it to a printer.") },
        )
    }
}
