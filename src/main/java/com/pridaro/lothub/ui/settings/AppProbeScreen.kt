/*
 * Builds a screen for working out how to hand a VIN to another installed app. The user searches
 * installed apps through AppHandoffProbe, and each hit is drawn by ProbeAppCard, which is given
 * the screen's holders for the report, the selected package, its schemes, the search word and the
 * VIN. Those holders decide what appears lower down: the report section shows only while the
 * report text is non-empty, and the entry-point and scan sections show only once a package name is
 * set. Each handoff builds an Intent and starts it from the composable's context. Package scans
 * run in a coroutine that writes into the same report text.
 */
package com.pridaro.lothub.ui.settings

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import com.pridaro.lothub.data.probe.AppHandoffProbe
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Finds the other app by searching the phone for it, then reports how it can be
 * reached - including any advertised search entry point - so there is something
 * concrete to paste into the chat.
 */
@Composable
fun AppProbeScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // This context may not be an Activity, so every startActivity below adds
    // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from a non-Activity context.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // The prefilled query matches the word used for the first search on the next line, so the
    // field and the first list agree.
    val query = remember { mutableStateOf("sirius") }
    // remember runs this search once, on first composition only; later searches replace the list
    // only when a button is pressed.
    val results = remember { mutableStateOf(AppHandoffProbe.search(context, "sirius")) }
    // Shared output for every probe. An empty string hides section 2, so clearing it also removes
    // the Copy, Share and Clear buttons.
    val report = remember { mutableStateOf("") }
    // Handed to ProbeAppCard; while it is empty, sections 5 and 6 are not composed at all.
    val selectedPackage = remember { mutableStateOf("") }
    val selectedSchemes = remember { mutableStateOf<List<String>>(emptyList()) }
    // True while a scan coroutine runs. It disables both scan buttons and the word field, so this
    // screen starts only one scan at a time.
    val scanning = remember { mutableStateOf(false) }
    val needle = remember { mutableStateOf("") }

    // Used by sections 3 and 5: the share text, the SEARCH query, the extras and every candidate
    // URI.
    val vin = remember { mutableStateOf("1FTFW1E84MFA00000") }
    val uriToTest = remember { mutableStateOf("https://") }
    // Tied to this composition, so a scan launched here is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    Scaffold(modifier = modifier.fillMaxSize(), topBar = { LotHubTopBar(title = "App handoff probe", onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(padding).padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Find an app, read what it will accept from us, then try it. Tap Copy on the report and paste it into the chat.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            SectionLabel("1 — Find the app")
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = { Text("Search installed apps") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                // The search reads the query only on click; typing alone never refreshes the list.
                Button(onClick = { results.value = AppHandoffProbe.search(context, query.value) }) { Text("Search") }
                // Clears the field and searches with an empty string, which the button presents as
                // listing every app.
                OutlinedButton(onClick = { query.value = ""; results.value = AppHandoffProbe.search(context, "") }) { Text("List everything") }
            }
            // Shown only when the last search returned nothing, including the first search at
            // start-up.
            if (results.value.isEmpty()) {
                Text("Nothing matched. Try a shorter word, or List everything and scroll.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            results.value.forEach { app ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    // Every card gets the same state holders, so picking any app overwrites the
                    // one shared selection and report.
                    ProbeAppCard(app, context, clipboard, report, selectedPackage, selectedSchemes, needle, vin)
                }
            }

            if (report.value.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.sm))
                SectionLabel("2 — What it accepts")
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                    // Copies the report exactly as shown, then confirms with a toast.
                    Button(onClick = { clipboard.setText(AnnotatedString(report.value)); toast(context, "Report copied") }) { Text("Copy report") }
                    // Wraps the plain-text share in a chooser so the user picks the target each
                    // time, instead of any saved default.
                    OutlinedButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report.value)
                        context.startActivity(Intent.createChooser(send, "Send probe report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }) { Text("Share") }
                    // Emptying the report hides this whole section on the next recomposition.
                    OutlinedButton(onClick = { report.value = "" }) { Text("Clear") }
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(report.value, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(Spacing.md))
                }
            }

            Spacer(Modifier.height(Spacing.sm))
            SectionLabel("3 — Try a handoff")
            OutlinedTextField(value = vin.value, onValueChange = { vin.value = it }, label = { Text("A VIN to hand over") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Same chooser pattern as Share, but the text is only the VIN as typed, so the
            // receiving app gets a bare VIN.
            Button(
                onClick = {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, vin.value)
                    context.startActivity(Intent.createChooser(send, "Send VIN to").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send VIN to another app") }
            // Replaces any earlier report with a header line and then one line per entry from
            // shareTargets.
            OutlinedButton(
                onClick = { report.value = "--- EVERY APP THAT ACCEPTS SHARED TEXT ---\n" + AppHandoffProbe.shareTargets(context).joinToString("\n") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Which apps accept a VIN? List them") }

            Spacer(Modifier.height(Spacing.sm))
            SectionLabel("4 — Test a deep link")
            OutlinedTextField(
                value = uriToTest.value,
                onValueChange = { uriToTest.value = it },
                label = { Text("URI she shared") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                // Only resolves the typed URI and shows the result as the report; nothing is
                // launched.
                Button(onClick = { report.value = AppHandoffProbe.resolveUri(context, uriToTest.value) }) { Text("Resolve only") }
                // The URI is trimmed before parsing. If no activity accepts it, the thrown
                // exception is caught and a toast is shown instead of crashing.
                OutlinedButton(onClick = {
                    val view = Intent(Intent.ACTION_VIEW, Uri.parse(uriToTest.value.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(view) }.onFailure { toast(context, "Nothing on this phone opens that") }
                }) { Text("Open") }
            }

            if (selectedPackage.value.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.sm))
                SectionLabel("5 — Entry points on ${selectedPackage.value}")

                // setPackage limits resolution to the selected app, so a SEARCH handler elsewhere
                // cannot take the VIN. If that app declares none, the failure is caught and the
                // toast names the exception class.
                Button(
                    onClick = {
                        val search = Intent(Intent.ACTION_SEARCH)
                            .setPackage(selectedPackage.value)
                            .putExtra(SearchManager.QUERY, vin.value)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        runCatching { context.startActivity(search) }.onFailure {
                            toast(context, "It refused the SEARCH intent: ${it.javaClass.simpleName}")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Try the system search intent (ACTION_SEARCH)") }

                // Aims at the app's launcher activity by explicit component, which skips
                // intent-filter matching, so that activity is given ACTION_SEARCH even if it never
                // declares it.
                OutlinedButton(
                    onClick = {
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(selectedPackage.value)
                        val target = launchIntent?.component
                        if (target == null) {
                            // getLaunchIntentForPackage returned null or an intent with no
                            // component, so there is nothing to target.
                            toast(context, "No launcher activity to aim at")
                        } else {
                            val search = Intent(Intent.ACTION_SEARCH)
                                .setComponent(target)
                                .putExtra(SearchManager.QUERY, vin.value)
                                .putExtra(SearchManager.QUERY, vin.value)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(search) }.onFailure {
                                toast(context, "Refused: ${it.javaClass.simpleName}")
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Say it printed a search page earlier") }

                // Schemes the app registers, each with the query formats worth trying.
                val firstScheme = selectedSchemes.value.firstOrNull()
                if (firstScheme != null) {
                    OutlinedButton(
                        onClick = {
                            val view = Intent(Intent.ACTION_VIEW, Uri.parse("$firstScheme://"))
                                .putExtra("vin", vin.value)
                                .putExtra("VIN", vin.value)
                                .putExtra(SearchManager.QUERY, vin.value)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { context.startActivity(view) }.onFailure { toast(context, "Nothing opened that") }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Open $firstScheme:// with the VIN as extras") }
                }
                // An empty scheme list gets a note here; otherwise each scheme is listed below
                // with its candidate links.
                if (selectedSchemes.value.isEmpty()) {
                    Text("This app registers no URI scheme, so there is no deep link to try.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                selectedSchemes.value.forEach { scheme ->
                    Text("scheme: $scheme", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace)
                    // Eight buttons per scheme, one per format from candidateUris; each opens its
                    // URI with ACTION_VIEW and toasts if nothing handles it.
                    candidateUris(scheme, vin.value).forEach { candidate ->
                        OutlinedButton(
                            onClick = {
                                val view = Intent(Intent.ACTION_VIEW, Uri.parse(candidate)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                runCatching { context.startActivity(view) }.onFailure { toast(context, "Nothing opened that") }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(candidate, maxLines = 2, style = MaterialTheme.typography.bodySmall) }
                    }
                }

                // Both scan buttons set scanning and a progress message before launching, so the
                // UI locks at once. The scanning holder is passed along with the report for the
                // scan to update.
                Spacer(Modifier.height(Spacing.sm))
                SectionLabel("6 — Find the real format")
                Button(
                    onClick = {
                        scanning.value = true
                        report.value = "Reading every URI in ${selectedPackage.value}…"
                        scope.launch { scanAllUris(context, selectedPackage.value, report, scanning) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !scanning.value,
                ) { Text(if (scanning.value) "Reading…" else "Auto-detect — pull out every URI the app ships") }
                Text(
                    "Or search the package for a specific word. Now covers the JavaScript bundles and config files under assets/, not just compiled code.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                OutlinedTextField(
                    value = needle.value,
                    onValueChange = { needle.value = it },
                    label = { Text("A word to search for, e.g. vin, scan, search") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !scanning.value,
                    singleLine = true,
                )
                // Enabled only with a non-blank word and no scan running. The package and word are
                // read at click time, so later edits do not affect a scan already running.
                Button(
                    onClick = {
                        scanning.value = true
                        report.value = "Scanning ${selectedPackage.value} for \"${needle.value}\"…"
                        scope.launch { scanForNeedle(context, selectedPackage.value, needle.value, report, scanning) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !scanning.value && needle.value.isNotBlank(),
                ) { Text(if (scanning.value) "Scanning…" else "Search compiled strings + assets") }
            }

            // Extra space at the end so the last button is not flush with the bottom of the scroll
            // area.
            Spacer(Modifier.height(Spacing.xl))
        }
    }
}

/**
 * A small muted label used as the numbered heading of each section.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Short toast used for every failure and confirmation on this screen.
 */
private fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

private fun candidateUris(scheme: String, vin: String): List<String> = listOf(
    "$scheme://$vin",
    "$scheme://vin/$vin",
    "$scheme://vin?vin=$vin",
    "$scheme://?vin=$vin",
    "$scheme://lookup?vin=$vin",
    "$scheme://vehicle/$vin",
    "$scheme://activate?vin=$vin",
    "$scheme://search?q=$vin",
)
