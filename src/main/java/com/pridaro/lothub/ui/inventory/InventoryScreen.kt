package com.pridaro.lothub.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.Coil
import coil.request.ImageRequest
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.photolib.StoreManifest
import com.pridaro.lothub.ui.common.EmptyState
import com.pridaro.lothub.ui.common.ErrorState
import com.pridaro.lothub.ui.common.InventoryShimmer
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.flow.collectLatest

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
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Loading and Error carry no filters, so defaults are used. The sort sheet then shows the
    // default sort.
    val filters = when (val s = uiState) {
        is InventoryUiState.Success -> s.filters
        is InventoryUiState.Empty -> s.filters
        else -> InventoryFilters()
    }
    // Empty reports zero visible but keeps its total, so the count reads as 0 of the total.
    val visibleCount = (uiState as? InventoryUiState.Success)?.visible?.size ?: 0
    val totalCount = when (val s = uiState) {
        is InventoryUiState.Success -> s.total
        is InventoryUiState.Empty -> s.total
        else -> 0
    }
    // This fallback applies only while the state carries no photoCountMax. The controls are hidden
    // in those states anyway.
    val photoCountMax = when (val s = uiState) {
        is InventoryUiState.Success -> s.photoCountMax
        is InventoryUiState.Empty -> s.photoCountMax
        else -> 30
    }
    // Controls hide during Loading, during Error, and when the store has no vehicles at all. They
    // stay visible for search or filter misses, because changing the query or filters is the only
    // way out of those empty states.
    val isControlsHidden = uiState !is InventoryUiState.Success &&
        !(uiState is InventoryUiState.Empty &&
            (uiState as InventoryUiState.Empty).reason != EmptyReason.NoVehicles)

    // Flags held with remember reset on configuration change. Only isFiltersExpanded survives,
    // through rememberSaveable. The same reset applies to the open Quick Note sheet.
    var isSortSheetShown by remember { mutableStateOf(false) }
    var isFiltersExpanded by rememberSaveable { mutableStateOf(false) }
    var isOverflowOpen by remember { mutableStateOf(false) }
    val reportState by viewModel.reportState.collectAsStateWithLifecycle()
    var isClearConfirmShown by remember { mutableStateOf(false) }
    val isClearing by viewModel.clearing.collectAsStateWithLifecycle()
    // Quick Note state: the vehicle whose sheet is open (null = none), the view model's
    // sheet state and the hint flag.
    var quickNoteVehicle by remember { mutableStateOf<Vehicle?>(null) }
    val quickNote by viewModel.quickNote.collectAsStateWithLifecycle()
    val quickNoteHint by viewModel.showQuickNoteHint.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // collectLatest cancels the snackbar still showing when the next toast arrives, and cancelling
    // showSnackbar dismisses it. Rapid toasts therefore replace each other instead of queueing.
    LaunchedEffect(viewModel) {
        viewModel.toast.collectLatest { message ->
            snackbarHostState.showSnackbar(
                message = message,
                duration = SnackbarDuration.Short,
            )
        }
    }
    // Share sheet visibility, its state, and the one-shot link emitted after a share.
    var isShareSheetShown by remember { mutableStateOf(false) }
    val shareReportUi by viewModel.shareReport.collectAsStateWithLifecycle()
    val appContext = LocalContext.current
    // Order matters here: the link is copied first and the snackbar suspends until it is
    // dismissed, so the sheet stays open and the share starts only after the message has gone.
    // Because this uses collectLatest, a new payload that arrives while the snackbar is up cancels
    // this block, and the earlier payload never closes the sheet or starts its share.
    LaunchedEffect(viewModel) {
        viewModel.shareReportLink.collectLatest { payload ->
            copyReportLink(appContext, payload.url)
            snackbarHostState.showSnackbar("Report link copied", duration = SnackbarDuration.Short)
            isShareSheetShown = false
            startShareReport(appContext, payload)
        }
    }
    // A posted Quick Note closes the sheet.
    LaunchedEffect(viewModel) {
        // Clearing the vehicle removes the sheet shown at the bottom of this screen.
        viewModel.quickNotePosted.collectLatest {
            quickNoteVehicle = null
        }
    }
    // Undoable Quick Note result shown in the screen's snackbar.
    LaunchedEffect(viewModel) {
        // The Undo snackbar suspends until the user taps Undo or it times out. Only
        // ActionPerformed triggers the undo. A newer event cancels the pending snackbar through
        // collectLatest, so an earlier note can no longer be undone from here. All three
        // collectors share one SnackbarHostState, which shows one snackbar at a time, so this one
        // can queue behind a toast.
        viewModel.quickNoteUndoable.collectLatest { event ->
            val outcome = snackbarHostState.showSnackbar(
                message = event.message,
                actionLabel = "Undo",
                duration = SnackbarDuration.Long,
            )
            if (outcome == SnackbarResult.ActionPerformed) {
                viewModel.undoLastQuickNote()
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // lifecycleEffect is the last expression and must return the onDispose result for this scope.
    // The effect restarts when either the lifecycle owner or the view model changes.
    DisposableEffect(lifecycleOwner, viewModel) {
        lifecycleEffect(lifecycleOwner, viewModel, this)
    }
    val context = LocalContext.current
    // applicationContext must be a LotHubApp; any other application class throws
    // ClassCastException here.
    val container = remember(context) { (context.applicationContext as LotHubApp).container }
    val manifestsByVehicleId by container.photoLibraryIndexStore.manifests
        .collectAsStateWithLifecycle()
    val staleCovers by container.staleCoversStore.stale.collectAsStateWithLifecycle()

    // Warm Coil's cache with every vehicle's remote thumbnail URL.
    val inventorySuccess = uiState as? InventoryUiState.Success
    // Prefetch runs over all vehicles, not just visible ones, so rows revealed by clearing a
    // filter already have warm thumbnails. The "http" prefix also admits https. distinct() stops
    // one URL from being enqueued twice.
    val prefetchUrls = inventorySuccess?.all
        ?.mapNotNull { it.thumbnailUrl }
        ?.filter { it.isNotBlank() && it.startsWith("http") }
        ?.distinct()
        .orEmpty()
    // The key compares list contents, so a refresh that yields the same URLs does not re-enqueue.
    // An empty list enqueues nothing. Requests already enqueued are not cancelled when the key
    // changes.
    LaunchedEffect(prefetchUrls) {
        // The loader is fetched inside the effect, so each relaunch uses the current one.
        val loader = Coil.imageLoader(context)
        for (url in prefetchUrls) {
            loader.enqueue(
                ImageRequest.Builder(context).data(url).build(),
            )
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Long store names are cut to one line with an ellipsis.
                        Text(
                            text = storeName,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = "Inventory",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back to stores. Keeps this store's photos",
                        )
                    }
                },
                // Report export is disabled while a report is generating.
                actions = {
                    IconButton(
                        onClick = {
                            if (reportState.isGenerating) return@IconButton
                            viewModel.generateReport(storeName)
                        },
                        enabled = !reportState.isGenerating,
                    ) {
                        if (reportState.isGenerating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Share,
                                contentDescription = "Export the lot",
                            )
                        }
                    }
                    IconButton(onClick = { isOverflowOpen = true }) {
                        Icon(Icons.Filled.Tune, contentDescription = "Manage")
                    }
                    AddVehicleToolbarButton(
                        context = storeName,
                        onAdd = onAddVehicle,
                        applyPlateLookup = null,
                    )
                    AccountMenu(
                        isOverflowOpen = isOverflowOpen,
                        onOverflowOpenChange = { isOverflowOpen = it },
                        onOpenUpdates = onOpenUpdates,
                        onAfterSendReport = {
                            viewModel.load()
                        },
                        onShare = { isShareSheetShown = true },
                        onClearStore = { isClearConfirmShown = true },
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            if (!isControlsHidden) {
                InventoryControls(
                    filters = filters,
                    visibleCount = visibleCount,
                    totalCount = totalCount,
                    photoCountMax = photoCountMax,
                    isFiltersExpanded = isFiltersExpanded,
                    onFiltersExpandedChange = { isFiltersExpanded = it },
                    onQueryChange = viewModel::onQueryChange,
                    onLiveOnlyChange = viewModel::onLiveOnlyChange,
                    onInStockOnlyChange = viewModel::onInStockOnlyChange,
                    onPhotoRangeChange = viewModel::onPhotoRangeChange,
                    onScheduledOnlyChange = viewModel::onScheduledOnlyChange,
                    onIdToggle = viewModel::toggleId,
                    onClearIds = viewModel::clearIds,
                    onPhotoCountMaxChange = viewModel::setPhotoCountMax,
                    onShowSortSheet = { isSortSheetShown = true },
                    onResetFilters = viewModel::reset,
                )
            }
            // Quick Note hint banner, shown only over a loaded list.
            if (quickNoteHint && uiState is InventoryUiState.Success) {
                // The hint is not shown over loading, error or empty states, even when the flag is
                // set.
                QuickNoteHintBanner(onDismiss = viewModel::dismissQuickNoteHint)
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                when (val s = uiState) {
                    is InventoryUiState.Loading -> InventoryShimmer()
                    is InventoryUiState.Empty -> {
                        // Each empty reason has its own icon, headline and subhead.
                        when (s.reason) {
                            EmptyReason.NoVehicles -> EmptyState(
                                icon = Icons.Filled.DirectionsCar,
                                title = "No vehicles at this store",
                                subtitle = "New inventory will show up here.",
                            )
                            EmptyReason.NoSearchMatches -> EmptyState(
                                icon = Icons.Filled.Search,
                                title = "No matches for \"${s.filters.query.trim()}\"",
                                subtitle = "Try a stock number, VIN, make, model, or year.",
                            )
                            EmptyReason.NoFilterMatches -> {
                                val (headline, caption) = noFilterMatchCopy(s.filters)
                                // Empty state with a single "Reset all filters" action below it.
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    // Weight lets the empty state take the leftover height, which
                                    // keeps the reset button pinned at the bottom.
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
                                        TextButton(
                                            onClick = viewModel::reset,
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
                        // Pull-to-refresh exists only over a loaded list. The indicator follows
                        // the state's isRefreshing.
                        PullToRefreshBox(
                            isRefreshing = s.isRefreshing,
                            onRefresh = { viewModel.refresh() },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                        // Rows look up their cover photo by VIN.
                        val galleryByVin: Map<String, StoreManifest> = manifestsByVehicleId.values
                            .mapNotNull { entry -> entry.vin?.let { it to entry } }
                            .toMap()
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = Spacing.sm),
                        ) {
                            // Keys must be unique within visible, because LazyColumn rejects
                            // duplicate keys. They also drive animateItem. contentType groups rows
                            // by their media subclass, so composed rows are only reused for rows
                            // of the same media kind.
                            items(
                                items = s.visible,
                                key = { it.id },
                                contentType = { it.media::class.java },
                            ) { vehicle ->
                                val hasLive = hasAutoClipHit(vehicle, manifestsByVehicleId)
                                VehicleRowCancelResume(
                                    vehicle = vehicle,
                                    cover = galleryByVin[vehicle.vin],
                                    manifestsByVehicleId = manifestsByVehicleId,
                                    isStale = vehicle.id in staleCovers,
                                    staleStore = container.staleCoversStore,
                                    photoLibraryIndexStore = container.photoLibraryIndexStore,
                                    onClick = { onVehicleClick(vehicle.id, vehicle.vin) },
                                    onPlay = {},
                                    onReviewScheduled = {},
                                    autoClipStatusBadge = autoClipStatusBadge(
                                        media = vehicle.media,
                                        hasLive = hasLive,
                                        onReviewScheduled = {},
                                        onOpenBadge = { onVehicleClick(vehicle.id, vehicle.vin) },
                                    ),
                                    addNoteActions = (
                                        vehicle.media as? com.pridaro.lothub.data.model.Media.InStock
                                        )?.let {
                                        // Loads the Quick Note presets before the sheet opens.
                                        LaunchedEffect(vehicle.id) {
                                            viewModel.ensurePresetsLoaded()
                                        }
                                        // The lambda's vehicle parameter shadows the row's vehicle
                                        // and is the one stored.
                                        QuickNoteAddNoteActions(
                                            vehicle = vehicle,
                                            onShowQuickNoteSheet = { vehicle ->
                                                quickNoteVehicle = vehicle
                                            },
                                            viewModel = viewModel,
                                        )
                                    },
                                    thumbnailUrl = vehicle.thumbnailUrl,
                                    galleryThumbnailUri = galleryByVin[vehicle.vin]?.mediaStoreUri,
                                    isWriteLocked = false,
                                    modifier = Modifier.animateItem(),
                                )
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

    if (isSortSheetShown) {
        SortSheet(
            selectedField = filters.sortField,
            selectedDir = filters.sortDir,
            onSortChange = viewModel::onSortChange,
            onDismiss = { isSortSheetShown = false },
        )
    }
    if (isShareSheetShown) {
        // A single snapshot feeds every sheet parameter, so they all come from the same share
        // state.
        val shareUi = shareReportUi
        ShareReportSheet(
            storeName = storeName,
            contacts = shareUi.contacts,
            isLoading = shareUi.contactsLoading,
            isBusy = shareUi.busy,
            error = shareUi.error,
            onShare = { filters, recipients ->
                viewModel.shareReport(filters = filters, storeName = storeName, recipients = recipients)
            },
            onDismiss = { isShareSheetShown = false },
        )
    }
    // The sheet is shown exactly while a vehicle is selected. Dismissing the sheet or a posted
    // note sets the vehicle back to null.
    quickNoteVehicle?.let { vehicle ->
        val ui = quickNote
        QuickNoteSheet(
            vehicle = vehicle,
            ui = ui,
            onPost = { id, text -> viewModel.postQuickNote(id, text) },
            onLoadPresets = { viewModel.ensurePresetsLoaded() },
            onDismiss = { quickNoteVehicle = null },
        )
    }
    if (isClearConfirmShown) {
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
    // The dismiss request and the confirm button do nothing while clearing runs, so this dialog
    // stays up until the clearing flag turns false.
    if (isClearing) {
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
