/*
 * Renders the store inventory screen. It collects the view model's UI state and side flows,
 * derives filters, counts and control visibility from whichever state variant is current, and
 * draws a scaffold with a top bar, the filter controls, a body chosen by state and a version
 * footer. Dialog and sheet visibility lives in local Compose state, and some of it is handed to
 * the top bar as MutableState holders so the bar can open those dialogs itself. Each list row sits
 * inside a swipe container that reveals key-list and print-queue actions. Report files are
 * rendered on the IO dispatcher and end in an email-or-print dialog, and the filter panel turns
 * chip and slider input into view model callbacks.
 */
package com.pridaro.lothub.ui.inventory

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.Coil
import coil.request.ImageRequest
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.InventoryShimmer
import com.pridaro.lothub.ui.inventory.report.ReportDelivery
import com.pridaro.lothub.ui.inventory.report.ReportUiState
import com.pridaro.lothub.ui.theme.Spacing
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes all inventory data from viewModel and sends navigation out through the callbacks:
 * onVehicleClick receives the posting id and a display title, and onOpenUpdates and onAddVehicle
 * do nothing unless the caller supplies them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryScreen(
    storeName: String,
    viewModel: InventoryViewModel,
    onBack: () -> Unit,
    onVehicleClick: (Long, String) -> Unit,
    onOpenUpdates: () -> Unit = {},
    onAddVehicle: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Collected with lifecycle awareness, and every derived value below is recomputed from it on
    // each new state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Only Success and Empty carry filters. Loading and Error fall back to a default
    // InventoryFilters(), so the sort sheet always receives a non-null field and direction.
    val filters = when (val s = uiState) {
        is InventoryUiState.Success -> s.filters
        is InventoryUiState.Empty -> s.filters
        else -> InventoryFilters()
    }
    // Counts only the filtered visible rows, and any state other than Success gives 0, so an Empty
    // state reads as "0 of total".
    val visibleCount = (uiState as? InventoryUiState.Success)?.visible?.size ?: 0
    val totalCount = when (val s = uiState) {
        is InventoryUiState.Success -> s.total
        is InventoryUiState.Empty -> s.total
        else -> 0
    }
    // Upper bound for the photo range slider. The fallback of 30 only applies to Loading and
    // Error, and in those states the controls are hidden, so the slider never receives it.
    val photoCountMax = when (val s = uiState) {
        is InventoryUiState.Success -> s.photoCountMax
        is InventoryUiState.Empty -> s.photoCountMax
        else -> 30
    }
    // The controls stay visible for Success, and for Empty caused by search or filters, so the
    // user can edit the query or reset. They are hidden for Loading, Error and Empty with
    // NoVehicles. For example, Empty(NoSearchMatches) gives true && !(true && true) = false, so
    // the controls are shown.
    val isControlsHidden = uiState !is InventoryUiState.Success &&
        !(uiState is InventoryUiState.Empty &&
            (uiState as InventoryUiState.Empty).reason != EmptyReason.NoVehicles)

    // Sort sheet visibility only survives recomposition. The filter panel's expanded flag uses
    // rememberSaveable, so it also survives configuration changes.
    var isSortSheetShown by remember { mutableStateOf(false) }
    var isFiltersExpanded by rememberSaveable { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate, because the top bar receives the
    // holder and flips it directly.
    val overflowOpen = remember { mutableStateOf(false) }
    // The State holder goes to the top bar and the delegated value below feeds ReportSection, so
    // both read the same collected flow.
    val reportStateHolder = viewModel.reportState.collectAsStateWithLifecycle()
    val reportState by reportStateHolder
    // Holder shared with the top bar, which opens the confirm dialog by setting it. The delegate
    // below reads and closes it.
    val clearConfirm = remember { mutableStateOf(false) }
    var isClearConfirmShown by clearConfirm
    // Clearing progress from the view model. While it is true, a progress dialog with no exit is
    // drawn near the end of this function, and the top bar receives the same holder.
    val clearingState = viewModel.clearing.collectAsStateWithLifecycle()
    val isClearing by clearingState
    // Quick Note state: the vehicle whose sheet is open (null = none), the view model's
    // sheet state and the hint flag.
    var quickNoteVehicle by remember { mutableStateOf<Vehicle?>(null) }
    // Sheet UI state from the view model. It is only used while quickNoteVehicle is non-null, and
    // it is passed unchanged to QuickNoteSheet.
    val quickNote by viewModel.quickNote.collectAsStateWithLifecycle()
    val quickNoteHint by viewModel.showQuickNoteHint.collectAsStateWithLifecycle()
    // One host is shared by toasts, share-link results and Quick Note undo prompts. showSnackbar
    // suspends until its snackbar leaves, so each collector shows one message at a time.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the view model, so recomposition does not restart the collector. With
    // collectLatest, a newer toast cancels the pending showSnackbar call for the older one.
    LaunchedEffect(viewModel) {
        viewModel.toast.collectLatest { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short,
            )
        }
    }
    // Share sheet visibility, its state, and the one-shot link emitted after a share.
    val shareSheet = remember { mutableStateOf(false) }
    // Delegate over the same holder that the top bar and the share-link handler receive, so any of
    // the three can open or close the sheet.
    var isShareSheetShown by shareSheet
    val shareReportUi by viewModel.shareReport.collectAsStateWithLifecycle()
    // Captured for the share-link collector. The same LocalContext is read again further down as
    // context, for the container and the image loader.
    val appContext = LocalContext.current
    // The sheet closes, then the link goes to the picked contacts' composer or the share sheet.
    // Because this uses collectLatest, a new payload that arrives while a snackbar is up cancels
    // this block.
    LaunchedEffect(viewModel) {
        // The handler receives the shareSheet holder itself rather than a callback, so it closes
        // the sheet from inside.
        viewModel.shareReportLink.collectLatest { payload ->
            shareReportLink(payload, appContext, snackbarHostState, shareSheet)
        }
    }
    // A posted Quick Note closes the sheet.
    LaunchedEffect(viewModel) {
        // The emitted value is ignored. Any emission clears the local sheet target, which removes
        // QuickNoteSheet from composition.
        viewModel.quickNotePosted.collectLatest {
            quickNoteVehicle = null
        }
    }
    // Undoable Quick Note result shown in the screen's snackbar.
    LaunchedEffect(viewModel) {
        // Each event goes to undoQuickNoteIfRequested along with the shared snackbar host. A newer
        // event cancels the handling of the previous one.
        viewModel.quickNoteUndoable.collectLatest { event ->
            undoQuickNoteIfRequested(event, snackbarHostState, viewModel)
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both the lifecycle owner and the view model, so a change to either disposes the old
    // observer before a new one is registered.
    DisposableEffect(lifecycleOwner, viewModel) {
        lifecycleEffect(lifecycleOwner, viewModel, this)
    }
    val context = LocalContext.current
    // Requires the application object to be LotHubApp, because any other Application type fails
    // this cast. The result is remembered per context, so the lookup is not repeated on every
    // recomposition.
    val container = remember(context) { (context.applicationContext as LotHubApp).container }
    // Photo library manifests keyed by vehicle id. A change here re-runs each composed row's cover
    // lookup, because the map is one of that remember's keys.
    val manifestsByVehicleId by container.photoLibraryIndexStore.manifests
        .collectAsStateWithLifecycle()
    // Stale cover set. It is also a key of the cover lookup, so a change to it re-resolves every
    // composed row's cover.
    val staleCovers by container.staleCoversStore.stale.collectAsStateWithLifecycle()

    // Warm Coil's cache with every vehicle's remote thumbnail URL.
    val inventorySuccess = uiState as? InventoryUiState.Success
    val prefetchUrls = inventorySuccess?.all
        ?.mapNotNull { it.thumbnailUrl }
        ?.filter { it.isNotBlank() && it.startsWith("http") }
        ?.distinct()
        .orEmpty()
    // Keyed on the list by equality, so it only re-runs when the URL contents differ, and each run
    // enqueues every URL again.
    LaunchedEffect(prefetchUrls) {
        val loader = Coil.imageLoader(context)
        for (url in prefetchUrls) {
            // enqueue returns without waiting, so the loop only schedules the requests. Fetching
            // and caching happen in the loader.
            loader.enqueue(
                ImageRequest.Builder(context).data(url).build(),
            )
        }
    }

    // The top bar gets the raw holders for the report state, overflow, share sheet, clearing and
    // clear confirmation, so it can both read and open those dialogs. The screen reads the same
    // holders through delegates.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            InventoryTopBarContent(
                storeName = storeName,
                onBack = onBack,
                onAddVehicle = onAddVehicle,
                reportState = reportStateHolder,
                overflowOpen = overflowOpen,
                viewModel = viewModel,
                onOpenUpdates = onOpenUpdates,
                showShareSheet = shareSheet,
                clearing = clearingState,
                showClearConfirm = clearConfirm,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // InventoryControls keeps no filter state of its own. Every change goes straight to a
            // view model method and comes back through uiState as new filters.
            if (!isControlsHidden) {
                InventoryControls(
                    filters = filters,
                    visibleCount = visibleCount,
                    totalCount = totalCount,
                    photoCountMax = photoCountMax,
                    expanded = isFiltersExpanded,
                    onExpandedChange = { isFiltersExpanded = it },
                    onQueryChange = viewModel::onQueryChange,
                    onConditionChange = viewModel::onConditionChange,
                    onPhotoNoneOnlyChange = viewModel::onPhotoNoneOnlyChange,
                    onPhotoRangeChange = viewModel::onPhotoRangeChange,
                    onPhotographedTodayChange = viewModel::onPhotographedTodayChange,
                    onHideSoldChange = viewModel::onHideSoldChange,
                    onHideNotedTodayChange = viewModel::onHideNotedTodayChange,
                    onReadyForPhotosChange = viewModel::onReadyForPhotosChange,
                    onOpenSort = { isSortSheetShown = true },
                    onReset = viewModel::onResetFilters,
                )
            }
            // Quick Note hint banner, shown only over a loaded list.
            if (quickNoteHint && uiState is InventoryUiState.Success) {
                // Needs both the hint flag and a Success state. Dismissing goes through the view
                // model, which owns the flag.
                QuickNoteHintBanner(onDismiss = viewModel::dismissQuickNoteHint)
            }
            // Weight 1 gives the body the height left between the controls and the version footer,
            // so the footer stays at the bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Exhaustive over the four state variants, and each draws its own body.
                when (val s = uiState) {
                    is InventoryUiState.Loading -> InventoryShimmer()
                    is InventoryUiState.Empty -> {
                        // Each empty reason has its own icon, headline and subhead.
                        when (s.reason) {
                            // NoVehicles is the one empty case where isControlsHidden also hides
                            // the search and filter controls.
                            EmptyReason.NoVehicles -> EmptyState(
                                icon = Icons.Filled.DirectionsCar,
                                title = "No vehicles at this store",
                                subtitle = "New inventory will show up here.",
                            )
                            // The headline quotes the trimmed query, so leading or trailing spaces
                            // do not appear inside the quotes.
                            EmptyReason.NoSearchMatches -> EmptyState(
                                icon = Icons.Filled.Search,
                                title = "No matches for \"${s.filters.query.trim()}\"",
                                subtitle = "Try a stock number, VIN, make, model, or year.",
                            )
                            EmptyReason.NoFilterMatches -> {
                                // The headline and caption depend on the photo and condition
                                // filters. noFilterMatchCopy chooses among four wordings.
                                val (headline, caption) = noFilterMatchCopy(s.filters)
                                // Empty state with a single "Reset all filters" action below it.
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Weight 1 lets the message take the free height and pushes
                                    // the reset row to the bottom of the body area.
                                    Box(
                                        modifier = Modifier.weight(1f),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        EmptyState(
                                            icon = Icons.Filled.FilterAltOff,
                                            title = headline,
                                            subtitle = caption,
                                        )
                                    }
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(Spacing.lg),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // The minimum height of 48dp keeps a usable touch target.
                                        // This button calls the same reset as the Reset button in
                                        // the expanded filter panel.
                                        TextButton(
                                            onClick = viewModel::onResetFilters,
                                            modifier = Modifier
                                                .defaultMinSize(minHeight = 48.dp)
                                                .semantics {
                                                    contentDescription = "Reset all filters"
                                                },
                                        ) {
                                            Text(text = "Reset all filters", fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    is InventoryUiState.Error -> ErrorState(s.kind, onRetry = { viewModel.load() })
                    is InventoryUiState.Success -> {
                        // The refresh indicator follows the Success state's isRefreshing flag, so
                        // the view model decides when it ends.
                        PullToRefreshBox(
                            isRefreshing = s.isRefreshing,
                            onRefresh = { viewModel.refresh() },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                        // Rows are keyed by postingId, so per-row remembered state, such as the
                        // swipe offset and the cover, follows its vehicle when the list is
                        // reordered or filtered.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = Spacing.sm),
                        ) {
                            // Keys must be unique within visible, because LazyColumn rejects
                            // duplicate keys. They also drive animateItem.
                            items(
                                items = s.visible,
                                key = { it.postingId },
                            ) { vehicle ->
                                val onKey = vehicle.postingId in s.keyListIds
                                // The local cover, re-resolved when the photo library or the stale
                                // covers change.
                                val cover = remember(vehicle, manifestsByVehicleId, staleCovers) {
                                    // Resolved synchronously during composition. The result is
                                    // kept until the vehicle, the manifests or the stale set
                                    // changes.
                                    container.localPhotoResolver.coverFile(vehicle)
                                }
                                // onKey is computed once per row and shared by the swipe panel and
                                // the row, so both show the same key-list status.
                                KeySwipeRow(
                                    onKey = onKey,
                                    onToggleKey = { viewModel.onToggleKey(vehicle.postingId) },
                                    onAddToPrintQueue = { viewModel.onAddToPrintQueue(vehicle.postingId) },
                                ) {
                                    // Entries missing from the per-vehicle maps default to 0 for
                                    // staged and clip counts and to null for sync status and the
                                    // latest note.
                                    VehicleRow(
                                        vehicle = vehicle,
                                        onClick = { onVehicleClick(vehicle.postingId, vehicleDisplayTitle(vehicle)) },
                                        // Long press opens the Quick Note sheet for this vehicle.
                                        onLongClick = { quickNoteVehicle = vehicle },
                                        onKey = onKey,
                                        onToggleKey = { viewModel.onToggleKey(vehicle.postingId) },
                                        hasNote = vehicle.postingId in s.noteIds,
                                        notedToday = vehicle.postingId in s.notedTodayIds,
                                        stagedCount = s.stagedCounts[vehicle.postingId] ?: 0,
                                        clipCount = s.clipCounts[vehicle.postingId] ?: 0,
                                        syncStatus = s.syncStatuses[vehicle.postingId],
                                        latestNote = s.latestNotes[vehicle.postingId],
                                        coverModel = cover,
                                        modifier = Modifier.animateItem(),
                                    )
                                }
                            }
                        }
                        } // PullToRefreshBox
                    }
                }
            }
            // Version footer below the list.
            AppVersionFooter()
        }
    }

    // Each sort change goes to the view model immediately. The sheet closes only through
    // onDismiss.
    if (isSortSheetShown) {
        SortSheet(
            field = filters.sortField,
            direction = filters.sortDir,
            onChange = viewModel::onSortChange,
            onDismiss = { isSortSheetShown = false },
        )
    }
    if (isShareSheetShown) {
        val shareUi = shareReportUi
        // Inside onSend, filters is the sheet's own argument and shadows the screen's filters
        // value. It goes to shareReport together with the store name and the chosen recipients.
        ShareReportSheet(
            storeName = storeName,
            contacts = shareUi.contacts,
            contactsLoading = shareUi.contactsLoading,
            busy = shareUi.busy,
            error = shareUi.error,
            onSend = { filters, recipients ->
                viewModel.shareReport(filters = filters, storeName = storeName, recipients = recipients)
            },
            onDismiss = { isShareSheetShown = false },
        )
    }
    // A non-null target means the sheet is open. Dismissing the sheet, or a posted note, sets it
    // back to null.
    quickNoteVehicle?.let { vehicle ->
        val ui = quickNote
        // onPost only forwards the id and text to postQuickNote. The sheet closes when
        // quickNotePosted emits, not at the moment of posting.
        QuickNoteSheet(
            vehicle = vehicle,
            ui = ui,
            onPost = { id, text -> viewModel.postQuickNote(id, text) },
            onLoadPresets = { viewModel.ensurePresetsLoaded() },
            onDismiss = { quickNoteVehicle = null },
        )
    }
    if (isClearConfirmShown) {
        // Confirm hides this dialog before calling clearStore, so only the clearing progress
        // dialog below remains once the clearing flag turns true.
        AlertDialog(
            onDismissRequest = { isClearConfirmShown = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        isClearConfirmShown = false
                        viewModel.clearStore()
                    },
                    modifier = Modifier.semantics {
                        contentDescription =
                            "Confirm clearing this store's in-app data. Cannot be undone"
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text("Clear") }
            },
            dismissButton = {
                TextButton(
                    onClick = { isClearConfirmShown = false },
                    modifier = Modifier.semantics {
                        contentDescription = "Cancel, keep this store's data"
                    },
                ) { Text("Cancel") }
            },
            icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
            title = { Text("Clear store data for $storeName?") },
            text = {
                Text(
                    "This removes the app's copy of every photo you took or added in the app for cars at $storeName, along with the order you arranged them in.\n\n" +
                        "Your phone's gallery photos are NOT deleted — only Lot Hub's references to them are removed. " +
                        "Each car's photos reload fresh from AutoClip.\n\n" +
                        "This can't be undone.",
                )
            },
        )
    }
    if (isClearing) {
        // The dismiss request does nothing and the only button is disabled, so this dialog goes
        // away only when the clearing flow reports false.
        AlertDialog(
            onDismissRequest = { /* not dismissible while clearing */ },
            confirmButton = {
                TextButton(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier.semantics {
                        contentDescription = "Clearing store data, please wait"
                    },
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp),
                    )
                }
            },
            icon = { CircularProgressIndicator() },
            title = { Text("Clearing store data…") },
            text = {
                Text(
                    "Removing photo references, arranges, and cover selections for this store. " +
                        "This won't take long.",
                )
            },
        )
    }
    // Report generation, rendering and sharing.
    ReportSection(
        reportState,
        storeName = storeName,
        onRenderFailed = viewModel::onReportRenderFailed,
        onConsumed = viewModel::onReportConsumed,
        onRetry = { viewModel.generateReport(storeName) },
        onDismiss = viewModel::dismissReport,
    )
}

/**
 * Pulls membership state fresh whenever the screen returns to the foreground (ON_RESUME),
 * skipping the first resume after the effect starts. The returned result removes the observer.
 */
private fun lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    viewModel: InventoryViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Local to one effect run, so each new registration skips its own first resume. An observer
    // added to a lifecycle that is already resumed is replayed ON_CREATE, ON_START and ON_RESUME,
    // and that replayed resume is the one skipped. Later resumes, after leaving and returning,
    // call refreshMembership.
    var resumedOnce = false
    val observer =
        LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (resumedOnce) viewModel.refreshMembership() else resumedOnce = true
            }
        }
    // Registered here and handed to LifecycleObserverDisposable together with the owner, which the
    // effect returns as its disposal result.
    lifecycleOwner.lifecycle.addObserver(observer)
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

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
    // Kept in remembered local state and drawn outside the when below, so the delivery dialog
    // stays up whatever report state the view model moves to afterwards.
    var deliverFile by remember { mutableStateOf<File?>(null) }

    when (state) {
        is ReportUiState.Ready -> {
            // Keyed on state.data, so a new report payload starts a new render, while a
            // recomposition with the same data does not.
            LaunchedEffect(state.data) {
                val file = try {
                    // The file is written on the IO dispatcher, so the main thread keeps drawing
                    // the progress dialog.
                    withContext(Dispatchers.IO) {
                        renderReportFile(context, state)
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown, so leaving composition or a new data key stops the
                    // render without being reported as a failure.
                    throw e
                } catch (e: Exception) {
                    // Any other exception from writing becomes null, so every failure reaches
                    // onRenderFailed the same way.
                    null
                }
                // The file is stored before onConsumed runs, so the delivery dialog already has
                // its file whatever state the view model moves to next.
                if (file != null) {
                    deliverFile = file
                    onConsumed()
                } else {
                    onRenderFailed()
                }
            }
            // The same progress dialog that Generating shows stays up while the file renders.
            ReportProgressDialog()
        }
        is ReportUiState.Generating -> ReportProgressDialog()
        is ReportUiState.Error -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.semantics {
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
        // Both buttons hand the same file to ReportDelivery and then clear it: Email passes the
        // subject line and Print passes a job title without the dash. Dismissing outside the
        // dialog clears the file without delivering it.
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

// Delivery-file state accessors used by the report section, and the report progress dialog.

private fun getDeliverFile(deliverFile: MutableState<File>): File =
    deliverFile.value

private fun setDeliverFile(deliverFile: MutableState<File>, value: File) {
    deliverFile.value = value
}

/**
 * With an empty confirmButton and no dismiss action, the dialog offers no way out and disappears
 * only when the caller stops composing it.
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

/**
 * Composable that makes [content] swipe horizontally to reveal two actions:
 *  - swipe right reveals "Add to print queue" (anchored to the leading edge), and
 *  - swipe left reveals "Add key"/"Remove" (anchored to the trailing edge).
 * Swiping past halfway (or flinging) settles the row fully open; otherwise it
 * springs back to rest.
 */
@Composable
private fun KeySwipeRow(
    onKey: Boolean,
    onToggleKey: () -> Unit,
    onAddToPrintQueue: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Converts the reveal width to pixels for the current density, because drag offsets and settle
    // targets are in pixels. At density 2.0, 104dp becomes 208px.
    val density = LocalDensity.current
    val revealWidth = 104.dp
    val revealPx = with(density) { revealWidth.toPx() }
    // Horizontal offset in pixels. Positive values show the leading print-queue panel and negative
    // values the trailing key panel. It is remembered per row, and rows are keyed by posting id,
    // so an open row stays with its vehicle.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The label, icon and colors flip with key-list membership. A vehicle on the list shows Remove
    // in error colors, and any other vehicle shows Add key in primary colors.
    val addLabel = if (onKey) "Remove" else "Add key"
    val addIcon = if (onKey) Icons.Outlined.VpnKey else Icons.Filled.VpnKey
    val addContainer = if (onKey) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.primaryContainer
    }
    val addOnContainer = if (onKey) {
        MaterialTheme.colorScheme.onErrorContainer
    } else {
        MaterialTheme.colorScheme.onPrimaryContainer
    }
    // Each action panel fills the row's size and anchors a fixed-width action
    // Surface to one edge; the content drawn on top slides over them.
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Revealed when dragged right (offset > 0): leading-edge anchored.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A click starts the close animation and fires the action at once, without waiting for
            // the animation to finish.
            Surface(
                onClick = {
                    scope.launch { offset.animateTo(0f) }
                    onAddToPrintQueue()
                },
                modifier = Modifier
                    .width(revealWidth)
                    .fillMaxHeight()
                    .semantics { contentDescription = "Add to print queue" },
                color = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            ) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    Text(
                        text = "Add to print queue",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Icon(Icons.Outlined.Print, contentDescription = null)
                }
            }
        }
        // Revealed when dragged left (offset < 0): trailing-edge anchored.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // This panel only closes the row and forwards the click. onToggleKey decides whether
            // the vehicle is added or removed.
            Surface(
                onClick = {
                    scope.launch { offset.animateTo(0f) }
                    onToggleKey()
                },
                modifier = Modifier
                    .width(revealWidth)
                    .fillMaxHeight()
                    .semantics {
                        contentDescription = if (onKey) {
                            "Remove from key list"
                        } else {
                            "Add to key list"
                        }
                    },
                color = addContainer,
                contentColor = addOnContainer,
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(addIcon, contentDescription = null)
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        text = addLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // The row content, translated by the swipe. Must come after the
        // revealed panels so it draws on top of them.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // snapTo follows the finger without animation, and the clamp keeps the
                            // row within one reveal width either way. For example, with a 208px
                            // limit, offset 200 plus a delta of 30 becomes 208.
                            offset.snapTo((offset.value + delta).coerceIn(-revealPx, revealPx))
                        }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        val target = when {
                            // The branches are checked in order, so a row past the negative
                            // threshold opens to the left even on a rightward fling. With revealPx
                            // 208: offset -110 settles at -208, offset 60 with velocity 900
                            // settles at 208, and offset 60 with velocity 300 returns to 0.
                            // Velocity is in pixels per second.
                            offset.value <= -revealPx / 2f || velocity < -800f -> -revealPx
                            offset.value >= revealPx / 2f || velocity > 800f -> revealPx
                            else -> 0f
                        }
                        scope.launch { offset.animateTo(target) }
                    },
                ),
        ) {
            content()
        }
    }
}

private fun CoroutineScope.keySwipeRowSettle(offsetX: Animatable<Float, AnimationVector1D>) {
    launch {
        delay(800)
        offsetX.animateTo(0f, tween(180))
    }
}

private fun CoroutineScope.keySwipeRowToggleSettle(offsetX: Animatable<Float, AnimationVector1D>) {
    launch {
        delay(800)
        offsetX.animateTo(0f, tween(180))
    }
}

private fun CoroutineScope.keySwipeRowDragSettle(offsetX: Animatable<Float, AnimationVector1D>, delta: Float, revealPx: Float) {
    launch {
        // Clamp the offset to the reveal width on either side
        offsetX.animateTo(
            targetValue = (offsetX.value + delta).coerceIn(-revealPx..revealPx)
        )
    }
}

@Composable
private fun QuickNoteHintBanner(onDismiss: () -> Unit) {
    // Padding is applied before and after the clip and background. The outer padding spaces the
    // banner from the screen edges, and the inner padding spaces the text from the tinted edge.
    // The end padding is small because the 48dp button brings its own room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(start = Spacing.md, top = Spacing.xs, end = Spacing.xs, bottom = Spacing.xs)
            // Announced politely by screen readers
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the tip wrap across lines and keeps the dismiss button at the end of the
        // row.
        Text(
            text = "Tip: press & hold a vehicle to add a quick note",
            modifier = Modifier
                .weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Dismiss tip" }
        ) {
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}

@Composable
private fun AppVersionFooter() {
    // The visible label and the spoken description both come from this one string, so changing it
    // updates both.
    val version = "1.1.80-debug"
    val versionLabel = "v$version"
    Text(
        text = versionLabel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Spacing.xs)
            .semantics { contentDescription = "App version $version" },
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Title + description for the empty-results state. When a photo filter is
 * active AND a condition is picked, say so explicitly (e.g. "No Used vehicles
 * need photos here").
 */
private fun noFilterMatchCopy(f: InventoryFilters): Pair<String, String> {
    val condition = f.condition
    // Declared without a value and assigned in an exhaustive when, so every ConditionFilter case
    // must set it. All leaves the condition word null.
    val condWord: String?
    when (condition){
        ConditionFilter.New -> condWord = "New"
        ConditionFilter.Used -> condWord = "Used"
        ConditionFilter.All -> condWord = null
    }



    // Order matters here: the combined photo-and-condition case is tested first, then photo only,
    // then condition only. For example, photoNoneOnly false with condition New gives "No New
    // vehicles match these filters", and with neither set the generic message is returned.
    if ((f.photoNoneOnly) && (condWord != null)) return ("No $condWord vehicles need photos here" to "Every $condWord vehicle already has photos.")
    // photoNoneOnly with condition All reads as every vehicle already being photographed.
    if (f.photoNoneOnly) return ("All caught up" to "Every vehicle here already has photos.")
    if (condWord != null) return ("No $condWord vehicles match these filters" to "Adjust the filters or reset.")
    return ("No vehicles match these filters" to "Adjust the filters or reset.")
}

/**
 * Holds only UI-local state, the search focus requester. Every filter value comes from filters and
 * the counts, and every change goes out through a callback, so the caller decides how the filters
 * update.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun InventoryControls(
    filters: InventoryFilters,
    visibleCount: Int,
    totalCount: Int,
    photoCountMax: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onQueryChange: (String) -> Unit,
    onConditionChange: (ConditionFilter) -> Unit,
    onPhotoNoneOnlyChange: (Boolean) -> Unit,
    onPhotoRangeChange: (Int, Int) -> Unit,
    onPhotographedTodayChange: (Boolean) -> Unit,
    onHideSoldChange: (Boolean) -> Unit,
    onHideNotedTodayChange: (Boolean) -> Unit,
    onReadyForPhotosChange: (Boolean) -> Unit,
    onOpenSort: () -> Unit,
    onReset: () -> Unit,
) {
    // animateContentSize animates the height change when the expanded panel appears or disappears.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
            .animateContentSize(), // animate panel expansion
    ) {
        // Always-visible search field — the primary filter.
        val searchFocusRequester = remember { FocusRequester() }
        // Bound directly to filters.query, so each keystroke goes through onQueryChange and back
        // through the state before the field shows it.
        OutlinedTextField(
            value = filters.query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester), // focus returns here after clearing
            placeholder = { Text("Search stock #, make, model, S/T#…") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = if (filters.query.isNotEmpty()) {
                {
                    // Shown only for a non-empty query. Clearing sends an empty string and then
                    // requests focus, so typing can continue straight away.
                    IconButton(
                        onClick = {
                            onQueryChange("")
                            searchFocusRequester.requestFocus() // keep cursor in search box
                        },
                        modifier = Modifier
                            .size(48.dp) // touch target
                            .semantics { contentDescription = "Clear search" },
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            } else {
                null
            },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(Spacing.sm))

        // Compact "Filters (n)" toggle chip, with the list count alongside it.
        val activeCount = filters.activeFilterCount(photoCountMax)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // selected mirrors expanded, so the chip looks pressed while the panel is open. The
            // count in its label comes from activeFilterCount using the current photo maximum.
            FilterChip(
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .semantics { // state conveyed in label
                        contentDescription =
                            if (expanded) "Hide filters, $activeCount active"
                            else "Show filters, $activeCount active"
                    },
                selected = expanded,
                onClick = { onExpandedChange(!expanded) },
                label = { Text(if (activeCount > 0) "Filters ($activeCount)" else "Filters") },
                leadingIcon = { Icon(Icons.Filled.FilterList, contentDescription = null) },
                trailingIcon = {
                    Icon(
                        imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )

            Spacer(modifier = Modifier.weight(1f))

            // live-region announcement for TalkBack
            Text(
                text = "$visibleCount of $totalCount",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.semantics {
                    // A polite live region, so screen readers announce the new count when
                    // filtering changes it, without interrupting other speech.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "$visibleCount of $totalCount vehicles"
                },
            )
        }

        // The panel contents are composed only while expanded, apart from the exit animation.
        AnimatedVisibility(visible = expanded) {
            Column {
                Spacer(modifier = Modifier.height(Spacing.sm))

                // Condition Filter + photo flags
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // index and count feed the segment shapes, so adding or removing a segment
                    // means updating count 3 and each index.
                    SegmentedButton(
                        selected = filters.condition == ConditionFilter.All,
                        onClick = { onConditionChange(ConditionFilter.All) },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3),
                    ) { Text("All") }
                    SegmentedButton(
                        selected = filters.condition == ConditionFilter.Used,
                        onClick = { onConditionChange(ConditionFilter.Used) },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3),
                    ) { Text("Used") }
                    SegmentedButton(
                        selected = filters.condition == ConditionFilter.New,
                        onClick = { onConditionChange(ConditionFilter.New) },
                        shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3),
                    ) { Text("New") }
                }

                Spacer(modifier = Modifier.height(Spacing.sm))

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Each chip sends the negation of its current flag, so the view model receives
                    // the new value rather than a toggle request. The check icon appears only
                    // while the chip is selected.
                    FilterChip(
                        selected = filters.photoNoneOnly,
                        onClick = { onPhotoNoneOnlyChange(!filters.photoNoneOnly) },
                        label = { Text("No photos") },
                        leadingIcon = {
                            if (filters.photoNoneOnly) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.photographedToday,
                        onClick = { onPhotographedTodayChange(!filters.photographedToday) },
                        label = { Text("Photographed today") },
                        leadingIcon = {
                            if (filters.photographedToday) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.hideSold,
                        onClick = { onHideSoldChange(!filters.hideSold) },
                        label = { Text("Hide sold") },
                        leadingIcon = {
                            if (filters.hideSold) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.hideNotedToday,
                        onClick = { onHideNotedTodayChange(!filters.hideNotedToday) },
                        label = { Text("Hide noted today") },
                        leadingIcon = {
                            if (filters.hideNotedToday) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.readyForPhotos,
                        onClick = { onReadyForPhotosChange(!filters.readyForPhotos) },
                        label = { Text("Ready for photos") },
                        leadingIcon = {
                            if (filters.readyForPhotos) Icon(Icons.Filled.Check, null)
                        },
                    )
                }

                Spacer(modifier = Modifier.height(Spacing.md))

                // Photo Count Range Header
                val effectiveRangeEnabled = !filters.photoNoneOnly
                // Stored bounds are coerced into 0..photoCountMax, so a range saved under a larger
                // maximum still fits the slider. For example, high 40 with max 30 shows as 30.
                val low = filters.photoRangeLow.coerceIn(0, photoCountMax)
                val high = filters.photoRangeHigh.coerceIn(0, photoCountMax)

                // The label dims while No photos is on, because the slider is disabled then.
                val labelColor = if (effectiveRangeEnabled) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)

                Text(
                    text = "Photos: $low \u2013 $high (max $photoCountMax)",
                    color = labelColor,
                    style = MaterialTheme.typography.labelLarge,
                )

                val rangeDescription = "Photo count range, $low to $high, max $photoCountMax"
                // Slider values are floats. onValueChange rounds both thumbs to whole counts and
                // clamps them before calling onPhotoRangeChange.
                RangeSlider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { this.contentDescription = rangeDescription },
                    value = low.toFloat()..high.toFloat(),
                    onValueChange = { newRange ->
                        var clampedLow = newRange.start.roundToInt().coerceIn(0, photoCountMax)
                        var clampedHigh = newRange.endInclusive.roundToInt().coerceIn(0, photoCountMax)
                        // keep the upper thumb at least one step above the lower one
                        if (clampedHigh <= clampedLow) {
                            // When the thumbs meet or cross at the top, low drops to one below the
                            // maximum. With max 30 and both thumbs at 30, this sends 29..30.
                            if (clampedLow >= photoCountMax) {
                                clampedLow = photoCountMax - 1
                                clampedHigh = photoCountMax
                            } else {
                                // Otherwise high is set one above low. A drag to 12..12 sends
                                // 12..13, and crossed thumbs at 15 and 12 send 15..16.
                                clampedHigh = clampedLow + 1
                            }
                        }
                        onPhotoRangeChange(clampedLow, clampedHigh)
                    },
                    valueRange = 0f..photoCountMax.toFloat(),
                    enabled = effectiveRangeEnabled,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The end labels use the same 0.38 alpha as the header when disabled, so the
                    // whole range block dims together.
                    val endLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (effectiveRangeEnabled) 1f else 0.38f)
                    Text(
                        text = "0",
                        color = endLabelColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = "$photoCountMax",
                        color = endLabelColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // Explains the disabled slider, and is shown only while No photos is selected.
                if (!effectiveRangeEnabled) {
                    Text(
                        text = "Turn off 'No photos' to filter by count",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(modifier = Modifier.height(Spacing.sm))

                // The spoken summary uses the sort direction's accessible name, while the visible
                // button text below uses Desc or Asc.
                val sortSummary = "${filters.sortField.label()} ${filters.sortDir.a11yName()}"

                // Sort button (full width)
                OutlinedButton(
                    onClick = onOpenSort,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp)
                        .semantics { contentDescription = "Sort options, currently $sortSummary" },
                ) {
                    // Desc shows a down arrow, and any other direction shows an up arrow.
                    val icon = if (filters.sortDir == SortDirection.Desc) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward
                    val buttonText = "Sort: ${filters.sortField.label()} ${if (filters.sortDir == SortDirection.Desc) "Desc" else "Asc"}"
                    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(Spacing.xs))
                    Text(buttonText)
                }

                // Reset appears only when activeFilterCount reports at least one active filter,
                // the same count shown on the Filters chip.
                if (activeCount > 0) {
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(
                            onClick = onReset,
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .semantics { contentDescription = "Reset all filters" },
                        ) {
                            Text("Reset")
                        }
                    }
                }
            }
        }
    }
}
