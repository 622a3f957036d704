/*
 * Shows a bottom sheet whose content follows AddendumSheetUi, and in the Ready state a form that
 * edits one car's addendum. The form keeps its choices in Compose state keyed by postingId, so
 * opening another car resets them while recompositions of the same car keep them. Save builds an
 * AddendumCaptureRequest for onSave. Creating a store item or package calls the suspending
 * onCreateAddon in a coroutine, then reloads the catalogue and selects the new entry. ChoiceRow
 * draws the radio rows for packages and the checkbox rows for items.
 */
package com.pridaro.lothub.ui.printqueue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pridaro.lothub.data.addendum.AddonCatalogue
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.addendum.parseTypedDollarsToCents
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * The add-on sheet of a car ([AddendumSheetUi]): pick a package and extra items, a markup, an
 * MSRP override and a service agreement, and save them as the car's addendum; new items and
 * packages can be added to the store's list from here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddendumSheet(
    state: AddendumSheetUi,
    onDismiss: () -> Unit,
    onSave: (postingId: Long, request: AddendumCaptureRequest) -> Unit,
    onCreateAddon: suspend (NewAddonRequest) -> ApiResult<String>,
    onCatalogueRefresh: (suspend () -> AddonCatalogue?)?,
) {
    // Swiping the sheet away or tapping outside it calls onDismiss. The caller decides when the
    // sheet is shown.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The content scrolls because the package and item lists can be taller than the sheet.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Spacing.lg, vertical = Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Hidden draws nothing inside the sheet.
            when (state) {
                AddendumSheetUi.Hidden -> Unit
                is AddendumSheetUi.Loading -> Text("Loading add-ons for ${state.title}…")
                is AddendumSheetUi.Unavailable -> {
                    Text("Add-ons for ${state.title}", style = MaterialTheme.typography.titleMedium)
                    Text(state.message)
                }
                is AddendumSheetUi.Ready -> AddendumForm(state, onSave, onCreateAddon, onCatalogueRefresh)
            }
        }
    }
}

/**
 * Holds the form state for one posting and builds the requests. The inputs are read only when Save
 * or a create button is pressed.
 */
@Composable
private fun AddendumForm(
    ready: AddendumSheetUi.Ready,
    onSave: (postingId: Long, request: AddendumCaptureRequest) -> Unit,
    onCreateAddon: suspend (NewAddonRequest) -> ApiResult<String>,
    onCatalogueRefresh: (suspend () -> AddonCatalogue?)?,
) {
    // The catalogue is kept in state so it can be swapped after a new add-on is created. It resets
    // to ready.catalogue only when postingId changes, not when ready.catalogue alone changes.
    val catalogueState = remember(ready.postingId) { mutableStateOf(ready.catalogue) }
    val catalogue = catalogueState.value
    val existing = ready.existing
    // A saved addendum is shown as saved (its package by name); a new one starts from the default package.
    var packageId by remember(ready.postingId) {
        // The package is matched by name, because the saved addendum stores packageName. If no
        // package has that name, the form starts on No package.
        mutableStateOf(
            if (existing != null) catalogue.packages.firstOrNull { it.name == existing.packageName }?.id
            else catalogue.defaultPackage?.id,
        )
    }
    // Recomputed on every recomposition from the current packageId. It is empty when no package is
    // chosen or the id is not found.
    val packageItems = catalogue.packages.firstOrNull { it.id == packageId }?.itemIds.orEmpty()
    // Each saved line is matched by name to a catalogue item outside the chosen package, and lines
    // with no such item are dropped. For example, lines Tint and Mats with a package holding Mats
    // start as {Tint's id}.
    var extras by remember(ready.postingId) {
        mutableStateOf(
            existing?.lines.orEmpty().mapNotNull { line -> catalogue.items.firstOrNull { it.name == line.name && it.id !in packageItems }?.id }.toSet(),
        )
    }
    // These start empty even when an addendum is saved. A save therefore sends what is typed now:
    // blank markup becomes 0, and a blank override or agreement becomes null.
    var markup by remember(ready.postingId) { mutableStateOf("") }
    var msrpOverride by remember(ready.postingId) { mutableStateOf("") }
    var agreement by remember(ready.postingId) { mutableStateOf("") }
    // Not keyed on postingId, so a half-typed new add-on stays when another car's form replaces
    // this one.
    var newName by remember { mutableStateOf("") }
    var newPrice by remember { mutableStateOf("") }
    var createError by remember { mutableStateOf<String?>(null) }
    // Tied to this composition, so a create that is still running is cancelled when the form
    // leaves the screen.
    val scope = rememberCoroutineScope()

    fun create(kind: NewAddonKind) {
        val name = newName.trim()
        val cents = parseTypedDollarsToCents(newPrice)
        // The first failing check wins: a missing name or unreadable price comes first, then a
        // name already taken for the chosen kind.
        createError = when {
            name.isEmpty() || cents == null -> "Enter a name and a price"
            kind == NewAddonKind.Item && catalogue.itemNameTaken(name) -> "$name is already in the list"
            kind == NewAddonKind.Package && catalogue.packageNameTaken(name) -> "$name is already in the list"
            else -> null
        }
        // Re-checking cents lets it smart-cast to non-null for the request. createError is null
        // only when cents parsed anyway.
        if (createError != null || cents == null) return
        // A package is built from the currently ticked extras. An item is sent with no item ids.
        val itemIds = if (kind == NewAddonKind.Package) extras.toList() else emptyList()
        scope.launch {
            // New entries are never made the default package from this form.
            when (val r = onCreateAddon(NewAddonRequest(kind, name, cents, itemIds, makeDefault = false))) {
                is ApiResult.Success -> {
                    // On success the inputs clear and the catalogue reloads before r.data, the new
                    // id, is ticked as an extra or chosen as the package. A failure keeps the
                    // typed name and price.
                    newName = ""
                    newPrice = ""
                    refreshCatalogue(onCatalogueRefresh, catalogueState)
                    if (kind == NewAddonKind.Item) extras = extras + r.data else packageId = r.data
                }
                is ApiResult.HttpError -> createError = r.message
                is ApiResult.NetworkError -> createError = "No connection — not added"
            }
        }
    }

    Text("Add-ons for ${ready.title}", style = MaterialTheme.typography.titleMedium)
    // When the feed has no MSRP, the text reads "unknown".
    Text("MSRP " + (ready.feedMsrpCents?.let(::formatCents) ?: "unknown"))
    if (ready.msrpChanged) {
        Text("The MSRP changed since these add-ons were saved. Check them and save again.", color = MaterialTheme.colorScheme.error)
    }
    // The asking price of the saved addendum, shown only when one exists.
    existing?.let { Text("Saved: asking ${formatCents(it.finalPriceCents)}") }
    Text("Package", style = MaterialTheme.typography.titleSmall)
    ChoiceRow("No package", packageId == null, radio = true) { packageId = null }
    // Only active packages get a radio. A saved inactive package can stay selected in packageId
    // without a visible radio.
    catalogue.packages.filter { it.active }.forEach { p ->
        ChoiceRow("${p.name} ${formatCents(p.priceCents)}", packageId == p.id, radio = true) { packageId = p.id }
    }
    Text("Extra add-ons", style = MaterialTheme.typography.titleSmall)
    // Items already in the chosen package are hidden, as are inactive ones.
    catalogue.items.filter { it.active && it.id !in packageItems }.forEach { item ->
        ChoiceRow("${item.name} ${formatCents(item.priceCents)}", item.id in extras, radio = false) {
            extras = if (item.id in extras) extras - item.id else extras + item.id
        }
    }
    OutlinedTextField(markup, { markup = it }, label = { Text("Added markup ($)") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(msrpOverride, { msrpOverride = it }, label = { Text("MSRP override ($)") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(agreement, { agreement = it }, label = { Text("Service agreement") }, modifier = Modifier.fillMaxWidth())
    ready.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Extras are filtered again at save, because a package chosen after ticking can cover ticked
    // items. For example, extras {A, B} with a package holding B send [A]. Unreadable markup
    // becomes 0, and an unreadable override becomes null.
    Button(
        onClick = {
            onSave(
                ready.postingId,
                AddendumCaptureRequest(
                    packageId = packageId,
                    extraItemIds = extras.filter { it !in packageItems },
                    addedMarkupCents = parseTypedDollarsToCents(markup) ?: 0,
                    msrpOverrideCents = parseTypedDollarsToCents(msrpOverride),
                    serviceAgreement = agreement.ifBlank { null },
                ),
            )
        },
        enabled = !ready.saving,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (ready.saving) "Saving…" else "Save add-ons") }
    HorizontalDivider()
    Text("New add-on for this store", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(newName, { newName = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(newPrice, { newPrice = it }, label = { Text("Price ($)") }, modifier = Modifier.fillMaxWidth())
    createError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Both buttons use the same name and price fields, and the package button bundles the ticked
    // extras.
    Row {
        TextButton(onClick = { create(NewAddonKind.Item) }) { Text("Add item") }
        TextButton(onClick = { create(NewAddonKind.Package) }) { Text("Add package of ticked items") }
    }
}

/**
 * The whole row takes the click. The control has a null handler, so one tap fires onClick exactly
 * once.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, radio: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        if (radio) RadioButton(selected = selected, onClick = null) else Checkbox(checked = selected, onCheckedChange = null)
        Text(label, Modifier.padding(start = Spacing.sm))
    }
}
