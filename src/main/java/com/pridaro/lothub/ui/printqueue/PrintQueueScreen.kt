/*
 * Draws the print queue from several StateFlows on PrintQueueViewModel and sends every action back
 * to it. On first composition for a view model it asks for missing documents and then for add-on
 * states, and it shows the view model's toasts in a snackbar. Some dialogs are driven by local
 * remembered state: clear-all and the sticker and Buyers Guide pickers. Others come from
 * view-model flows: the split-print notice, the render error and the addendum sheet. The internal
 * composables below are building blocks: the rendering progress, the store chips, the queue
 * controls, the re-download icon and the card for each queued car.
 */
package com.pridaro.lothub.ui.printqueue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.theme.Spacing

/**
 * The print queue: queued cars with their documents, the store filter, and printing of the
 * selected documents. Documents missing on a car and the add-on states are fetched on opening.
 */
@Composable
fun PrintQueueScreen(vm: PrintQueueViewModel, onBack: () -> Unit) {
    // These are kept as State objects rather than delegates, so several can be passed as they are
    // to the content builder.
    val state = vm.uiState.collectAsState()
    val renderState = vm.renderState.collectAsState()
    val redownloading = vm.redownloading.collectAsState()
    val addendumRows = vm.addendumRows.collectAsState()
    val addendumSheet = vm.addendumSheet.collectAsState()
    val splitNotice = vm.splitPrintNotice.collectAsState()
    val showClearAllDialog = remember { mutableStateOf(false) }
    // These hold the postingId whose picker is open, and null means closed.
    val changeGuideDialogPostingId = remember { mutableStateOf<Long?>(null) }
    val changeStickerDialogPostingId = remember { mutableStateOf<Long?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // success is null in every state but Success, and then list is empty.
    val success = state.value as? PrintQueueUiState.Success
    val list = success?.items.orEmpty()

    // Keyed on vm, so this runs once per view model. Missing documents are requested before add-on
    // states, in this order.
    LaunchedEffect(vm) {
        vm.refreshMissingDocuments()
        vm.refreshAddendumStates()
    }
    LaunchedEffect(vm) { vm.toast.collect { snackbarHostState.showSnackbar(it) } }

    Scaffold(
        topBar = { LotHubTopBar(title = "Print queue", onBack = onBack) },
        bottomBar = {
            if (success != null) {
                // Only the Success state shows the bar. The button is disabled when nothing is
                // printable or while documents are being rendered.
                Button(
                    onClick = { vm.printAll(context) },
                    enabled = success.anyPrintable && renderState.value !is PrintRenderState.Rendering,
                    modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                ) { Text("Print selected") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        PrintQueueScreenPaddingContent(
            success, renderState, state, vm, list, context, redownloading, addendumRows,
            showClearAllDialog, changeGuideDialogPostingId, changeStickerDialogPostingId,
        )(padding)
    }

    // The title depends on the store filter: the whole queue when All stores is selected,
    // otherwise this store's cars. Confirm closes the dialog before calling clearAll.
    if (showClearAllDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog.value = false },
            title = { Text(if (success?.selectedDealerKey == ALL_DEALERS_KEY) "Clear the print queue?" else "Clear this store's cars?") },
            confirmButton = {
                TextButton(onClick = { showClearAllDialog.value = false; vm.clearAll() }) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { showClearAllDialog.value = false }) { Text("Cancel") } },
        )
    }
    // The picker shows only while its id matches a car in the current list. If that car leaves the
    // list, the dialog disappears while the id stays set.
    list.firstOrNull { it.postingId == changeGuideDialogPostingId.value }?.let { item ->
        OptionDialog(
            title = "Buyers Guide for ${item.title}",
            automaticLabel = AUTOMATIC_BUYERS_GUIDE_LABEL + (item.autoResolvedGuideName?.let { " — $it" } ?: ""),
            options = item.buyersGuideOptions.map { it.id to it.name },
            selectedId = item.buyersGuideOverrideId,
            onSelect = { vm.setBuyersGuideOverride(item.postingId, it) },
            onDismiss = { changeGuideDialogPostingId.value = null },
        )
    }
    // Unlike the Buyers Guide picker, the automatic sticker label has no resolved name added.
    list.firstOrNull { it.postingId == changeStickerDialogPostingId.value }?.let { item ->
        OptionDialog(
            title = "Window sticker for ${item.title}",
            automaticLabel = AUTOMATIC_WINDOW_STICKER_LABEL,
            options = item.windowStickerOptions.map { it.id to it.name },
            selectedId = item.windowStickerOverrideId,
            onSelect = { vm.setWindowStickerOverride(item.postingId, it) },
            onDismiss = { changeStickerDialogPostingId.value = null },
        )
    }
    // Confirm and cancel both go to the view model, which clears the notice. Confirm needs the
    // context to print.
    splitNotice.value?.let { notice ->
        AlertDialog(
            onDismissRequest = { vm.cancelSplitPrint() },
            title = { Text("Print labels separately?") },
            text = {
                Text(
                    "${notice.labelDocs} addendum label(s) and ${notice.letterDocs} letter document(s) " +
                        "go to the printer as two jobs, one per paper size.",
                )
            },
            confirmButton = { TextButton(onClick = { vm.confirmSplitPrint(context) }) { Text("Print both") } },
            dismissButton = { TextButton(onClick = { vm.cancelSplitPrint() }) { Text("Cancel") } },
        )
    }
    (renderState.value as? PrintRenderState.Error)?.let { error ->
        AlertDialog(
            onDismissRequest = { vm.dismissError() },
            title = { Text("Couldn't print") },
            text = { Text(error.message) },
            confirmButton = { TextButton(onClick = { vm.dismissError() }) { Text("OK") } },
        )
    }
    // The sheet is composed only when its state is not Hidden. Here onCatalogueRefresh is always
    // given, so creating an add-on reloads the list.
    if (addendumSheet.value != AddendumSheetUi.Hidden) {
        AddendumSheet(
            state = addendumSheet.value,
            onDismiss = { vm.dismissAddendum() },
            onSave = { postingId, request -> vm.saveAddendum(postingId, request) },
            onCreateAddon = { vm.createAddon(it) },
            onCatalogueRefresh = { vm.refreshAddonCatalogue() },
        )
    }
}

/** A list of choices with "automatic" first; picking one closes the dialog. */
@Composable
private fun OptionDialog(
    title: String,
    automaticLabel: String,
    options: List<Pair<String, String>>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The automatic entry, with a null id, comes first. Its radio is on when selectedId is null,
    // because id == selectedId compares nulls.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                (listOf(null to automaticLabel) + options).forEach { (id, name) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onSelect(id); onDismiss() },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio has no handler of its own, so tapping the row both selects the
                        // entry and closes the dialog.
                        RadioButton(selected = id == selectedId, onClick = null)
                        Text(name, Modifier.padding(start = Spacing.sm))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Progress while the selected documents are prepared for printing. */
@Composable
internal fun RenderingState(done: Int, total: Int) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Preparing $done of $total documents…", style = MaterialTheme.typography.titleMedium)
        // Guarded against a total of 0. For example, 3 of 12 fill a quarter of the bar.
        LinearProgressIndicator(progress = { if (total > 0) done.toFloat() / total else 0f }, modifier = Modifier.fillMaxWidth())
    }
}

/** One chip per store in the queue, "All stores" first. */
@Composable
internal fun DealerFilterRow(options: List<DealerFilterOptionUi>, selectedKey: String, onSelect: (String) -> Unit) {
    // The chips scroll sideways when there are more stores than fit.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // Exactly the chip whose key equals selectedKey is marked selected.
        options.forEach { option ->
            FilterChip(
                selected = option.key == selectedKey,
                onClick = { onSelect(option.key) },
                label = { Text(option.label) },
            )
        }
    }
}

/** Select / deselect every listed car, clear the list, and print a test label when labels are queued. */
@Composable
internal fun QueueControlsRow(
    allIncluded: Boolean,
    anyIncluded: Boolean,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onClearAll: () -> Unit,
    hasAnyAddendum: Boolean,
    onPrintTest: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.sm), horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        // Select all is disabled when every car is already included, and Deselect all is disabled
        // when none is.
        TextButton(onClick = onSelectAll, enabled = !allIncluded) { Text("Select all") }
        TextButton(onClick = onDeselectAll, enabled = anyIncluded) { Text("Deselect all") }
        TextButton(onClick = onClearAll) { Text("Clear all") }
        // Test label appears only when some queued car has an addendum.
        if (hasAnyAddendum) TextButton(onClick = onPrintTest) { Text("Test label") }
    }
}

/** A spinner while the car's documents download again, else the re-download icon. */
@Composable
internal fun PrintQueueRedownloadIcon(loading: Boolean) {
    // A small spinner stands in for the icon while a re-download is in progress.
    if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    else Icon(Icons.Filled.Refresh, contentDescription = null)
}

/**
 * One queued car: its row (include, re-download, remove), its documents to tick, the window
 * sticker and Buyers Guide choices, and the add-on state of its addendum.
 */
@Composable
internal fun PrintQueueItemCard(
    item: PrintQueueItemUi,
    isRedownloading: Boolean,
    addendumRow: AddendumRowUi?,
    onRedownload: () -> Unit,
    onRemove: () -> Unit,
    onChangeGuide: () -> Unit,
    onChangeSticker: () -> Unit,
    onToggleIncluded: () -> Unit,
    onToggleDoc: (templateId: String) -> Unit,
    onOpenAddendum: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = Spacing.xs)) {
        // The row builder returns a composable lambda, which is invoked right here.
        PrintQueueItemRowContent(item, onToggleIncluded, isRedownloading, onRedownload, onRemove)()
        Column(Modifier.padding(start = Spacing.md, end = Spacing.md, bottom = Spacing.md)) {
            Text(item.dealerLabel, style = MaterialTheme.typography.labelMedium)
            // An empty document list is shown as still loading.
            if (item.documents.isEmpty()) Text("Getting documents…", style = MaterialTheme.typography.bodySmall)
            item.documents.forEach { doc ->
                Row(Modifier.fillMaxWidth().clickable { onToggleDoc(doc.templateId) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = doc.selected, onCheckedChange = null)
                    Text(doc.name, Modifier.padding(start = Spacing.sm))
                }
            }
            if (item.windowStickers.isNotEmpty()) {
                // The display name is preferred, with a fallback to the selection label. The line
                // shows only when the car has window stickers.
                ChoiceLine("Sticker: ${item.windowStickerDisplayName ?: item.windowStickerSelectionLabel}", onChangeSticker)
            }
            if (item.buyersGuides.isNotEmpty()) ChoiceLine("Warranty: ${item.buyersGuideSelectionLabel}", onChangeGuide)
            // The add-on line appears only when some document has docType "addendum".
            if (item.documents.any { it.docType == "addendum" }) {
                val captured = addendumRow?.captured
                // The first match wins: loading, then an MSRP change, then a saved capture. A null
                // row falls through to "No add-ons chosen yet".
                val status = when {
                    addendumRow?.loading == true -> "Checking add-ons…"
                    addendumRow?.msrpChanged == true -> "MSRP changed — re-check the add-ons"
                    addendumRow?.captureExists == true ->
                        "Add-ons chosen" + (captured?.let { " — asking ${formatCents(it.finalPriceCents)}" } ?: "")
                    else -> "No add-ons chosen yet"
                }
                ChoiceLine(status, onOpenAddendum, action = "Add-ons")
            }
        }
    }
}

@Composable
private fun ChoiceLine(text: String, onClick: () -> Unit, action: String = "Change") {
    // The text takes the free width, and the button shows the action, "Change" unless another is
    // given.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onClick) { Text(action) }
    }
}
