package com.pridaro.lothub.ui.keylist

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.LotHubTopBar
import com.pridaro.lothub.ui.common.PbMonogram
import com.pridaro.lothub.ui.common.KeyListShimmer
import com.pridaro.lothub.ui.common.shimmer
import com.pridaro.lothub.ui.inventory.QuickNoteSheet
import com.pridaro.lothub.ui.theme.Spacing
import com.pridaro.lothub.ui.theme.tabularLabel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/** Fixed 4:3 thumbnail size so rows keep a consistent height. */
private val THUMB_WIDTH = 96.dp
private val THUMB_HEIGHT = 72.dp

/**
 * The user's key list. Tapping a row toggles collected, long-press opens the quick-note sheet, and the trailing button opens vehicle details via [onOpenVehicle]. Each row can be swiped to reveal a Remove button.
 *
 * The overflow menu offers "Clear collected" ([KeyListViewModel.onClearCollected]) and "Clear all" ([KeyListViewModel.onClearAll]), each behind a confirm dialog.
 *
 * A store filter chip row appears when the keys come from more than one store, bound to [KeyListViewModel.onDealerFilterChange].
 *
 * Every resume after the first refreshes the list in place via [KeyListViewModel.refreshSilently].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeyListScreen(
    vm: KeyListViewModel,
    onBack: () -> Unit,
    onOpenVehicle: (id: Long, stockNumber: String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val currentState = state
    val snackbarHostState = remember { SnackbarHostState() }

    // Each stream gets its own effect, so a handler suspended on one never delays collection of
    // another. Keying on vm restarts collection for a new instance.
    LaunchedEffect(vm) {
        // If the previous ShowSnackbarMessage call is still suspended when a new message arrives,
        // collectLatest cancels it.
        vm.toast.collectLatest { ShowSnackbarMessage(snackbarHostState)(it) }
    }
    LaunchedEffect(vm) {
        vm.snackbar.collectLatest { KeyListSnackbarHandler(snackbarHostState)(it) }
    }

    // Item whose quick-note sheet is open; cleared once a note has been posted.
    var quickNoteItem by remember { mutableStateOf<KeyListItemUi?>(null) }
    LaunchedEffect(vm) {
        // A posted note closes the sheet by clearing the selected item. The sheet below is
        // composed only while that item is non-null.
        vm.quickNotePosted.collectLatest { quickNoteItem = null }
    }
    val quickNote by vm.quickNote.collectAsStateWithLifecycle()

    // Offers undo for a posted quick note.
    LaunchedEffect(vm) {
        // A new undoable cancels the previous undo prompt's handler if it is still suspended.
        vm.quickNoteUndoable.collectLatest { undoable ->
            QuickNoteUndoSnackbar(snackbarHostState, vm)(undoable)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and the view model. A new owner or view model disposes this observer and
    // creates a fresh one, with firstResume reset to true.
    DisposableEffect(lifecycleOwner, vm) {
        // The first ON_RESUME comes with the initial composition; only later resumes refresh silently.
        var firstResume = true
        // Adding an observer to an already-resumed lifecycle replays ON_CREATE, ON_START and
        // ON_RESUME to it at once. So the first ON_RESUME seen here is that catch-up, not a real
        // return to the screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (firstResume) {
                    firstResume = false
                } else {
                    vm.refreshSilently()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from holding this view model after
        // the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    var showClearConfirm by remember { mutableStateOf(false) }
    var showClearAllConfirm by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }

    // Counts over the visible (filtered) items, used by the menu and the clear dialogs.
    val successItems = (state as? KeyListUiState.Success)?.visibleItems
    // Zero when the state is not Success. The menu items below are disabled at zero.
    val collectedCount = successItems?.count { it.collected } ?: 0
    val totalCount = successItems?.size ?: 0

    // Name of the store the list is filtered to, used to word the clear dialogs; null when no filter is set or the store isn't found.
    val filteredStoreName: String? = (state as? KeyListUiState.Success)?.selectedDealerId
        ?.let { id ->
            (state as? KeyListUiState.Success)?.dealers?.firstOrNull { it.dealerId == id }?.name
        }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            LotHubTopBar(
                title = "My Key List",
                onBack = onBack,
                actions = {
                    // Overflow menu with the two clearing options; each opens a confirm dialog below.
                    if (currentState is KeyListUiState.Success) {
                        // The Box wraps the button so the dropdown anchors to it.
                        Box {
                            IconButton(onClick = { menuExpanded = true }) { Text("⋮") }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // Enabled only when at least one visible key is collected.
                                DropdownMenuItem(
                                    text = { Text("Clear collected") },
                                    enabled = collectedCount > 0,
                                    onClick = {
                                        menuExpanded = false
                                        showClearConfirm = true
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Clear all from my list") },
                                    enabled = totalCount > 0,
                                    onClick = {
                                        menuExpanded = false
                                        showClearAllConfirm = true
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val current = state) {
            is KeyListUiState.Loading -> KeyListShimmer(Modifier.padding(padding))
            is KeyListUiState.Empty -> EmptyState(
                icon = Icons.Outlined.VpnKey,
                title = "Your key list is empty",
                subtitle = "Add vehicles with the key icon or by swiping a vehicle in inventory.",
                modifier = Modifier.padding(padding),
            )
            is KeyListUiState.Error -> ErrorState(
                kind = current.kind,
                onRetry = { vm.load() },
                modifier = Modifier.padding(padding),
            )
            is KeyListUiState.Success -> {
                Column(
                    Modifier.fillMaxSize().padding(padding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Per-store filter row, only shown when the keys come from more than one store. "All" is always offered first so narrowing is reversible.
                    val shopFilter = current
                    if (shopFilter.dealers.size > 1) {
                        // allCount uses the unfiltered items, so the "All" chip keeps its total
                        // while a store is selected.
                        DealerFilterRow(
                            dealers = shopFilter.dealers,
                            allCount = current.items.size,
                            selectedDealerId = current.selectedDealerId,
                            onSelect = { vm.onDealerFilterChange(it) },
                        )
                    }
                    // Counts reflect the filtered visibleItems, so "N of M collected" is per-filter.
                    val visible = current.visibleItems
                    // This shadows the outer collectedCount. Both count the same visibleItems, so
                    // the header and the clear dialog agree.
                    val collectedCount = visible.count { it.collected }
                    Text(
                        text = "$collectedCount of ${visible.size} collected",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
                            // Politely announce the progress count whenever it changes.
                            .semantics {
                                // Polite waits for current speech to finish instead of
                                // interrupting it.
                                liveRegion = LiveRegionMode.Polite
                                contentDescription = "$collectedCount of ${visible.size} keys collected"
                            },
                    )
                    // The indicator follows current.isRefreshing, so it stays until the state
                    // reports the refresh done.
                    PullToRefreshBox(
                        isRefreshing = current.isRefreshing,
                        onRefresh = { vm.refresh() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Rows without a stock number use their title in the Remove button's
                            // spoken label.
                            items(visible, key = { it.id }) { item ->
                                KeyRemoveSwipeRow(
                                    stockLabel = item.stockNumber?.let { "stock #$it" } ?: item.title,
                                    onRemove = { RemoveKeyListItem(vm, item)() },
                                ) {
                                    // Long-press first selects the item for the sheet, then
                                    // prepares the note and drops any failed draft.
                                    KeyListRow(
                                        item = item,
                                        onToggleCollected = { vm.onToggleCollected(item.id, !item.collected) },
                                        onOpenDetail = { onOpenVehicle(item.postingId, item.stockNumber) },
                                        onLongClick = {
                                            quickNoteItem = item
                                            vm.ensurePresetsLoaded()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The quick-note sheet shows while the selected item has a vehicle.
    val sheetItem = quickNoteItem
    val sheetVehicle = sheetItem?.vehicle
    // If the item has no vehicle, it stays selected but no sheet is composed.
    if (sheetItem != null && sheetVehicle != null) {
        // The sheet is hidden by onDismiss or by a posted note.
        QuickNoteSheet(
            vehicle = sheetVehicle,
            ui = quickNote,
            onPost = { _, body -> vm.postQuickNote(sheetItem, body) },
            onLoadPresets = { vm.ensurePresetsLoaded() },
            onDismiss = { quickNoteItem = null },
        )
    }

    if (showClearConfirm) {
        // Example wording: a count of 1 gives "1 collected key" and 3 gives "3 collected keys".
        // With a store filter, the store name and a note that other stores' keys stay are added.
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Clear collected keys?") },
            text = {
                val keys = "$collectedCount collected key" + if (collectedCount == 1) "" else "s"
                Text(
                    if (filteredStoreName != null) "Remove $keys for $filteredStoreName from your list? Other stores' keys stay."
                    else "Remove $keys from your list?",
                )
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.semantics { contentDescription = "Clear collected keys" },
                    onClick = { showClearConfirm = false; vm.onClearCollected() },
                ) { Text("Clear") }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics { contentDescription = "Cancel clearing collected keys" },
                    onClick = { showClearConfirm = false },
                ) { Text("Cancel") }
            },
        )
    }

    if (showClearAllConfirm) {
        // totalCount counts only the visible items. With a store selected, the dialog quotes that
        // store's vehicles only. Example: 1 gives "1 vehicle", 4 gives "4 vehicles".
        AlertDialog(
            onDismissRequest = { showClearAllConfirm = false },
            title = {
                Text(
                    if (filteredStoreName != null) "Clear $filteredStoreName from your key list?"
                    else "Clear your whole key list?",
                )
            },
            text = {
                val noun = "vehicle" + if (totalCount == 1) "" else "s"
                Text(
                    if (filteredStoreName != null) "This removes the $totalCount $noun for $filteredStoreName. Other stores' keys stay."
                    else "This removes all $totalCount $noun from your key list.",
                )
            },
            confirmButton = {
                TextButton(
                    modifier = Modifier.semantics { contentDescription = "Clear all vehicles from key list" },
                    onClick = { showClearAllConfirm = false; vm.onClearAll() },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Clear all") }
            },
            dismissButton = {
                TextButton(
                    modifier = Modifier.semantics { contentDescription = "Cancel clearing key list" },
                    onClick = { showClearAllConfirm = false },
                ) { Text("Cancel") }
            },
        )
    }
}

/**
 * Wraps [content] so that swiping toward the start reveals a Remove button behind it. Tapping Remove calls [onRemove] and slides the row closed again.
 */
@Composable
private fun KeyRemoveSwipeRow(
    stockLabel: String,
    onRemove: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val revealDp = 104.dp
    // Recomputed from the current density on each composition. At density 2.75 the 104dp reveal is
    // 286px, so the offset ranges over -286..0 and a drag toward the end from closed does nothing.
    val revealPx = with(density) { revealDp.toPx() }
    // Drag offset in pixels; negative means the row is slid toward the start.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // The Remove layer is declared first so the content Box draws over it. matchParentSize sizes
    // that layer to the content row without affecting the row's own size.
    Box(modifier = Modifier.fillMaxWidth()) {
        // Remove button, anchored to the end and uncovered as the content slides away.
        Box(
            Modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // onRemove runs before the close animation. The offset goes back to 0 so the row
            // doesn't stay open if it is still shown afterwards.
            Surface(
                onClick = {
                    onRemove()
                    scope.launch { offsetX.animateTo(0f) }
                },
                modifier = Modifier
                    .width(revealDp)
                    .fillMaxHeight()
                    .semantics { contentDescription = "Remove $stockLabel from key list" },
                color = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ) {
                Box(contentAlignment = Alignment.Center) { Text("Remove") }
            }
        }
        // The content moves with offsetX to uncover the Remove button.
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta ->
                        // Clamp so the row only slides toward the start, at most the reveal width.
                        scope.launch { offsetX.snapTo((offsetX.value + delta).coerceIn(-revealPx, 0f)) }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        // Snap open past half the reveal width or on a fast swipe toward the start; otherwise close.
                        val target = if (offsetX.value <= -revealPx / 2f || velocity < -800f) -revealPx else 0f
                        scope.launch { offsetX.animateTo(target) }
                    },
                ),
        ) {
            content()
        }
    }
}

/**
 * Horizontally scrollable chip row: "All (N)" plus one chip per store ([KeyListUiState.Success.dealers]). Only composed when there is more than one store.
 */
@Composable
private fun DealerFilterRow(
    dealers: List<com.pridaro.lothub.ui.keylist.KeyListDealer>,
    allCount: Int,
    selectedDealerId: Long?,
    onSelect: (Long?) -> Unit,
) {
    // horizontalScroll comes before the padding, so the side padding scrolls with the chips
    // instead of staying fixed at the edges.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.lg)
            .padding(top = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "All" chip is selected when no store id is set, and it sends null to clear the
        // filter.
        DealerChip(
            label = "All ($allCount)",
            selected = selectedDealerId == null,
            // Spoken label naming the scope and its count.
            announce = "All stores, $allCount keys",
            onClick = { onSelect(null) },
        )
        for (dealer in dealers) {
            // Spoken label example: a count of 1 gives "North, 1 key" and 2 gives "North, 2 keys".
            DealerChip(
                label = "${dealer.name} (${dealer.count})",
                selected = selectedDealerId == dealer.dealerId,
                announce = "${dealer.name}, ${dealer.count} " + if (dealer.count == 1) "key" else "keys",
                onClick = { onSelect(dealer.dealerId) },
            )
        }
    }
}

/**
 * One filter chip in [DealerFilterRow]. The label is ellipsized to one line; when [selected] a leading check glyph and a ", showing" suffix in the content description mark it without relying on color.
 */
@Composable
private fun DealerChip(
    label: String,
    selected: Boolean,
    announce: String,
    onClick: () -> Unit,
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = if (selected) {
            { Text("✓") }
        } else null,
        // Min-height floor keeps the chip a 48dp touch target.
        modifier = Modifier
            .defaultMinSize(minHeight = 48.dp)
            .semantics {
                // The `selected` parameter shadows the semantics property, so `this.` is required.
                // Without it the line would assign to the parameter and not compile.
                this.selected = selected
                // Announce label, count and selection in one content description.
                if (selected) {
                    // Example: "North, 2 keys, showing".
                    contentDescription = "$announce, showing"
                } else {
                    contentDescription = announce
                }
            },
    )
}

/**
 * One key row: thumbnail, stock number, title and store name. Tapping the row body toggles collected, long-press (or the "Add note" accessibility action) calls [onLongClick], and the trailing button opens details via [onOpenDetail]. Collected rows fade and strike through the stock number so completion doesn't read by color alone.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun KeyListRow(
    item: KeyListItemUi,
    onToggleCollected: () -> Unit,
    onOpenDetail: () -> Unit,
    onLongClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        // The detail button sits outside the toggle row. It stays a separate click and
        // accessibility target and never toggles collected.
        Row(
            Modifier.fillMaxWidth().padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row body, everything but the trailing button, toggles collected; long-press calls onLongClick.
            Row(
                Modifier
                    .weight(1f)
                    .combinedClickable(onClick = onToggleCollected, onLongClick = onLongClick)
                    .clearAndSetSemantics {
                        // Clearing the child semantics merges the thumbnail, texts and checkbox
                        // into this one node. The checkbox is not announced on its own, which is
                        // why the state is spelled out in words below.
                        role = Role.Switch
                        // The collected state is announced in words, not only by the checkbox.
                        stateDescription = if (item.collected) "Collected" else "Not collected"
                        // Lets accessibility users reach the long-press action.
                        customActions = listOf(
                            CustomAccessibilityAction("Add note") { onLongClick(); true },
                        )
                        // Example: stock "A12", title "Sedan" and store "North" give "Stock #A12.
                        // Sedan, North". With no stock number the description starts at the title.
                        contentDescription = buildString {
                            item.stockNumber?.let { append("Stock #").append(it).append(". ") }
                            append(item.title)
                            item.storeName?.let { append(", ").append(it) }
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collected rows draw the photo at 0.6 alpha, matching the faded texts beside it.
                KeyThumbnail(url = item.thumbnailUrl, title = item.title, alpha = if (item.collected) 0.6f else 1f)
                Spacer(Modifier.width(Spacing.md))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                    // Rows without a stock number show "No stock #" in the same slot.
                    val stockLabel = item.stockNumber?.let { "#$it" } ?: "No stock #"
                    Text(
                        stockLabel,
                        // Tabular figures keep stock numbers aligned from row to row.
                        style = MaterialTheme.typography.headlineSmall.merge(tabularLabel),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = if (item.collected) 0.6f else 1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (item.collected) TextDecoration.LineThrough else null,
                    )
                    Text(
                        item.title,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (item.collected) 0.6f else 1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Blank store names are not drawn, so such rows keep two text lines.
                    item.storeName?.takeIf { it.isNotBlank() }?.let { storeName ->
                        Text(
                            storeName,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (item.collected) 0.6f else 1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(Spacing.sm))
                // Decorative mirror of the collected state; the row body is the toggle target, so the checkbox takes no clicks.
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // With a null handler the checkbox takes no clicks and gets no enlarged touch
                    // area of its own, so the 48dp box holds its place in the row.
                    Checkbox(checked = item.collected, onCheckedChange = null)
                }
            }
            // Opens the vehicle details.
            IconButton(
                onClick = onOpenDetail,
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "Open vehicle details" },
            ) {
                Text("›")
            }
        }
    }
}

/**
 * Fixed-size rounded thumbnail: the photo via Coil with a shimmer while loading, or [PbMonogram] when there is no URL. Collected rows pass a lower [alpha] so the photo fades.
 */
@Composable
private fun KeyThumbnail(url: String?, title: String, alpha: Float) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping before the background rounds the fill as well as the photo.
    Box(
        modifier = Modifier
            .width(THUMB_WIDTH)
            .height(THUMB_HEIGHT)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // Null or blank URLs skip the image request and show the monogram directly.
        if (url.isNullOrBlank()) {
            // The monogram gets no alpha, so a collected row without a photo keeps a full-opacity
            // thumbnail.
            PbMonogram(Modifier.fillMaxSize())
        } else {
            SubcomposeAsyncImage(
                model = url,
                // Decorative; the row's semantics already describe the vehicle.
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                // Shimmer while the photo loads.
                loading = { Box(Modifier.fillMaxSize().shimmer(shape)) },
                success = { SubcomposeAsyncImageContent() },
                error = { PbMonogram(Modifier.fillMaxSize()) },
                contentScale = ContentScale.Crop,
                alpha = alpha,
            )
        }
    }
}
