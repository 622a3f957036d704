/*
 * Renders one installed app as a card and routes its two buttons into state owned by the caller.
 * Probe fills the shared report, selected package, scheme list and needle holders, and
 * AppProbeReportContent shows the report text. Copy VIN & open puts the current VIN on the
 * clipboard, then tries the app's launcher intent and reports the outcome in a short toast.
 */
package com.pridaro.lothub.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight

import com.pridaro.lothub.data.probe.AppHandoffProbe
import com.pridaro.lothub.ui.theme.Spacing

/** One app in the list — label, package and version, with Probe / Copy VIN & open it. */
@Composable
internal fun ColumnScope.ProbeAppCard(
    app: AppHandoffProbe.ProbeApp,
    context: Context,
    clipboard: ClipboardManager,
    report: MutableState<String>,
    selectedPackage: MutableState<String>,
    selectedSchemes: MutableState<List<String>>,
    needle: MutableState<String>,
    vin: MutableState<String>,
): Unit = Column(
    modifier = Modifier.padding(Spacing.md),
    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
) {
    Text(app.label, fontWeight = FontWeight.SemiBold)
    Text(
        app.packageName,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // A null versionName shows as "?"; for example version "2.1" on a system app reads "v2.1  ·
    // system app".
    Text(
        "v${app.versionName ?: "?"}${if (app.isSystem) "  ·  system app" else ""}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Schemes must be set before needle, which reads selectedSchemes.value; an app with no
        // schemes gets the needle "vin".
        Button(onClick = {
            report.value = AppHandoffProbe.report(context, app.packageName)
            selectedPackage.value = app.packageName
            selectedSchemes.value = AppHandoffProbe.schemes(context.packageManager, app.packageName)
            needle.value = selectedSchemes.value.firstOrNull() ?: "vin"
        }) { Text("Probe") }
        // The clipboard is written before the launch check, so the VIN stays copied even when the
        // app cannot be opened.
        OutlinedButton(onClick = {
            clipboard.setText(AnnotatedString(vin.value))
            val launch = context.packageManager.getLaunchIntentForPackage(app.packageName)
            if (launch == null) {
                context.toast("No launcher activity — this app cannot be opened directly")
            } else {
                // NEW_TASK lets startActivity work when context is not an Activity.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // runCatching turns a thrown launch error into a toast naming the exception class,
                // so the screen does not crash.
                runCatching { context.startActivity(launch) }
                    .onSuccess { context.toast("VIN copied — long-press their field and Paste") }
                    .onFailure { context.toast("Could not open it: ${it.javaClass.simpleName}") }
            }
        }) { Text("Copy VIN & open") }
    }
}

private fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
