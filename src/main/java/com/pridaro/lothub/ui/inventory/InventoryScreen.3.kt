package com.pridaro.lothub.ui.inventory

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import java.io.File

// Delivery-file state accessors used by the report section, and the report progress dialog.

private fun getDeliverFile(deliverFile: MutableState<File>): File =
    deliverFile.value

/**
 * Writing the state's value recomposes every composable that read it through getDeliverFile.
 */
private fun setDeliverFile(deliverFile: MutableState<File>, value: File) {
    deliverFile.value = value
}

/**
 * With an empty confirmButton the dialog shows no buttons, so the user cannot close it.
 */
@Composable
private fun ReportProgressDialog() {
    // Dismiss requests are ignored; the dialog stays until it is removed.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        icon = { CircularProgressIndicator(strokeWidth = 2.dp) },
        title = { Text("Preparing report…") },
        text = { Text("Waiting for ACME…") },
    )
}
