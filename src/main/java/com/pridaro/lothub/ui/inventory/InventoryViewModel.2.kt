package com.pridaro.lothub.ui.inventory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.model.DealerReportRepository
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.StoreContact
import com.pridaro.lothub.data.model.StoreNotesRepository
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.photos.ListingSendArrangementStore
import com.pridaro.lothub.data.photos.PendingSendStore
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueItem
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.inventory.report.ReportData
import com.pridaro.lothub.ui.inventory.report.ReportUiState
import com.pridaro.lothub.ui.inventory.report.reportSummary

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the inventory list, its filters and the side sheets. The plain vars below are written only
 * from viewModelScope's main dispatcher; the IO blocks only hand values back, so no field needs
 * locking.
 */
@Suppress("TooManyFunctions")
class InventoryViewModel(
    private val dealerId: Long,
    private val vehiclesRepository: VehiclesRepository,
    private val authRepository: AuthRepository,
    private val keyListRepository: KeyListRepository,
    private val notesRepository: NotesRepository,
    private val dealerReportRepository: DealerReportRepository,
    private val storeNotesRepository: StoreNotesRepository,
    private val uiPrefs: UiPrefs,
    private val stagedPhotoStore: StagedPhotoStore,
    private val captureSessionStore: CaptureSessionStore,
    private val stagedRecordRepository: StagedRecordRepository,
    private val carSyncStatusStore: CarSyncStatusStore,
    private val carSyncQueue: CarSyncQueue,
    private val listingSendArrangementStore: ListingSendArrangementStore,
    private val pendingSendStore: PendingSendStore,
    private val printQueueStore: PrintQueueStore,
    private val printQueueRepository: PrintQueueRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<InventoryUiState>(InventoryUiState.Loading)
    val uiState: StateFlow<InventoryUiState> = _uiState.asStateFlow()

    /**
     * One-slot buffer with no replay, so tryEmit never suspends. An event sent while nothing is
     * collecting is dropped, and a second one while the slot is still full is dropped too.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    private val _shareReport = MutableStateFlow(ShareReportUi())

    /** Store contacts + the busy flag for the share-report sheet. */
    val shareReport: StateFlow<ShareReportUi> = _shareReport.asStateFlow()

    /**
     * No replay, so a link minted while nothing collects is lost rather than re-delivered later.
     */
    private val _shareReportLink = MutableSharedFlow<ShareReportLink>(extraBufferCapacity = 1)

    /** A minted share link, delivered ONCE to hand to the OS share sheet. */
    val shareReportLink: SharedFlow<ShareReportLink> = _shareReportLink.asSharedFlow()

    private val _quickNote = MutableStateFlow(QuickNoteUi())

    /** Quick-note sheet state (presets + per-post busy/error). */
    val quickNote: StateFlow<QuickNoteUi> = _quickNote.asStateFlow()

    private val _quickNotePosted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Fires after a note is successfully posted so the host can close the sheet. */
    val quickNotePosted: SharedFlow<Unit> = _quickNotePosted.asSharedFlow()

    private val _quickNoteUndoable = MutableSharedFlow<QuickNotePosted>(extraBufferCapacity = 1)

    /** Undo context for the most recent quick-note post. */
    val quickNoteUndoable: SharedFlow<QuickNotePosted> = _quickNoteUndoable.asSharedFlow()

    private val _showQuickNoteHint = MutableStateFlow(false)

    /** Quick-note coachmark: true while the list renders rows and the "seen" pref is unset. */
    val showQuickNoteHint: StateFlow<Boolean> = _showQuickNoteHint.asStateFlow()

    private val _reportState = MutableStateFlow<ReportUiState>(ReportUiState.Idle)

    /** PDF-report generation state. Drives the report generation and the
     *  Empty/Error dialogs on Inventory. */
    val reportState: StateFlow<ReportUiState> = _reportState.asStateFlow()

    private val _clearing = MutableStateFlow(false)

    /** True while a clear-store-inventory wipe is in flight. */
    val clearing: StateFlow<Boolean> = _clearing.asStateFlow()

    /** Wipes the app's own data for this store's cars (staged photos, capture sessions, hub
     *  records, sync ledger, arranges, pending sends). DESTRUCTIVE and irreversible. No-op while
     *  a wipe is already running. */
    fun clearStore() {
        // Guard and flag are both set synchronously, so a second tap in the same frame is ignored.
        if (_clearing.value) return
        _clearing.value = true
        viewModelScope.launch {
            val ids = loaded.map { it.postingId }.toSet()
            val failed = withContext(Dispatchers.IO) {
                carSyncQueue.cancelAll(ids)
                listOf(
                    stagedPhotoStore.clearForStore(dealerId, ids).hadError,
                    captureSessionStore.clearForStore(dealerId, ids).hadError,
                    stagedRecordRepository.clearForStore(ids).hadError,
                    carSyncStatusStore.clearForStore(dealerId, ids).hadError,
                    !listingSendArrangementStore.clearForStore(ids),
                    !pendingSendStore.clearForStore(ids),
                ).any { it }
            }
            // Cleared before branching, so the flag drops for every result kind, not just success.
            _clearing.value = false
            if (failed) {
                _toast.tryEmit("Couldn't clear inventory")
            } else {
                // Nothing staged or syncing is left for this store's cars.
                stagedCounts = emptyMap()
                stagedLatestAt = emptyMap()
                syncStatuses = emptyMap()
                recompute()
                _toast.tryEmit("Store inventory cleared")
            }
        }
    }

    /** Guards against overlapping preset loads. */
    private var presetsLoadInFlight = false

    /** True while a [refresh] is running; a second refresh is ignored meanwhile. */
    private var refreshInFlight = false

    /** Vehicles from the last successful fetch; the source every recompute filters. */
    private var loaded: List<Vehicle> = emptyList()

    /** Current filter set. Seeded from [UiPrefs] and persisted back on each filter
     *  change other than the search query and ready-for-photos (see [persistFilters]). */
    private var filters: InventoryFilters = InventoryFilters()
        .let {
            // An unknown saved name makes valueOf throw; runCatching turns that into the default
            // instead of a crash.
            val cond = uiPrefs.savedCondition
                ?.let { runCatching { ConditionFilter.valueOf(it) }.getOrNull() }
                ?: it.condition
            val sortField = uiPrefs.savedSortField
                ?.let { runCatching { SortField.valueOf(it) }.getOrNull() }
                ?: it.sortField
            val sortDir = uiPrefs.savedSortDir
                ?.let { runCatching { SortDirection.valueOf(it) }.getOrNull() }
                ?: it.sortDir
            // The saved photo range is taken as stored. It is checked against the real slider
            // maximum only after the first successful fetch (healStalePhotoCeiling).
            it.copy(
                condition = cond,
                photoNoneOnly = uiPrefs.savedPhotoNoneOnly,
                photoRangeLow = uiPrefs.savedPhotoRangeLow,
                photoRangeHigh = uiPrefs.savedPhotoRangeHigh,
                photographedToday = uiPrefs.savedPhotographedToday,
                hideSold = uiPrefs.savedHideSold,
                hideNotedToday = uiPrefs.savedHideNotedToday,
                sortField = sortField,
                sortDir = sortDir,
            )
        }

    /** Upper bound of the photo-count slider for the loaded inventory: the highest
     *  `photoCount` in the fetch, floored at 30 and rounded up to the next 10.
     *  Derived on each successful fetch so a car with many photos isn't clipped to 30. */
    private var photoCountMax: Int = 30

    /** Posting ids on the dealer's key list. Flipped optimistically by [onToggleKey]. */
    private var keyListIds: Set<Long> = emptySet()

    /** Posting ids carrying at least one note. Absent from this set == no notes. */
    private var noteIds: Set<Long> = emptySet()

    /** Latest note per posting, for the expanded-row preview. [notedTodayIds] holds the
     *  postings noted today (drives the hide-noted-today filter). */
    private var latestNotes: Map<Long, VehicleNote> = emptyMap()
    private var notedTodayIds: Set<Long> = emptySet()

    /** Posting → staged photo count / most-recent stage time, read from
     *  [StagedPhotoStore]. Absent/0 == nothing staged. */
    private var stagedCounts: Map<Long, Int> = emptyMap()
    private var stagedLatestAt: Map<Long, Long> = emptyMap()

    /** Car listing-sync status, updated from [CarSyncStatusStore]'s flow. */
    private var syncStatuses: Map<Long, CarSyncStatus> = emptyMap()

    /** Posting → count of ready video clips. Absent/0 == no ready clips. */
    private var clipCounts: Map<Long, Int> = emptyMap()

    /** Posting ids with a key-list toggle in flight, so a rapid double-tap can't
     *  stack duplicate writes. */
    private val togglingKeys = mutableSetOf<Long>()

    init {
        // Track sync statuses; a car whose status changes gets its staged state re-read.
        var previousSyncStates: Map<Long, CarSyncStatus> = emptyMap()
        viewModelScope.launch {
            // The first emission compares against an empty map, so nothing is re-read. Only a car
            // already seen whose status changes is refreshed; a newly appearing car is not.
            carSyncStatusStore.statuses.collect { statuses ->
                syncStatuses = statuses
                statuses.forEach { (postingId, status) ->
                    val before = previousSyncStates[postingId]
                    if (before != null && before != status) refreshVehicleCover(postingId)
                }
                previousSyncStates = statuses
            }
        }
        // Loading is shown and the first fetch starts as soon as the ViewModel is built.
        load()
    }

    /** Opens the share-report sheet and loads the store contact list. */
    fun openShareReport() {
        // Replaces the whole sheet state, so contacts and errors from a previous open are dropped.
        _shareReport.value = ShareReportUi(contactsLoading = true)
        viewModelScope.launch {
            when (val result = storeNotesRepository.contactsFor(dealerId)) {
                is ApiResult.Success -> _shareReport.value = _shareReport.value.copy(contacts = result.data, contactsLoading = false)
                is ApiResult.NetworkError ->
                    _shareReport.value = _shareReport.value.copy(error = "No connection — try again.", contactsLoading = false)
                is ApiResult.HttpError -> if (isAuthGone(result) && !authRepository.hasSession()) {
                    // Hides the sheet before signing out.
                    _shareReport.value = ShareReportUi()
                    _signedOut.tryEmit(Unit)
                } else {
                    _shareReport.value = _shareReport.value
                        .copy(error = "Couldn't load store contacts. Try again.", contactsLoading = false)
                }
            }
        }
    }

    /**
     * Mints a share link for the report narrowed by [filters], delivers it to
     * [recipients], then hands the link to the OS share sheet (a [shareReportLink]
     * event). No-op while busy.
     */
    fun shareReport(filters: ReportShareFilters, storeName: String, recipients: List<StoreContact>) {
        // A share is not repeated while one is pending; the busy flag is set before the launch so
        // the guard holds immediately.
        if (_shareReport.value.busy) return
        _shareReport.value = _shareReport.value.copy(busy = true, error = null)
        viewModelScope.launch { ShareReportAction(this@InventoryViewModel, filters, storeName, recipients).share() }
    }

    /**
     * "Share Report". Fetches the selected dealer's report link, appends the current filter
     * query so the recipient sees the same slice, and stages it as a [ShareReportLink] for the
     * UI to share.
     *
     * - On success we stage the link and CLEAR the sharing state.
     * - On an HTTP error with a dead session → sign out; otherwise SURFACE an error and never
     *   stage a link.
     */
    internal class ShareReportAction internal constructor(
        private val model: InventoryViewModel,
        private val filters: ReportShareFilters,
        private val storeName: String,
        private val recipients: List<StoreContact>,
    ) {
        /**
         * Every outcome resets busy to false, and only Success emits a link, so an error never
         * comes with a staged link.
         */
        suspend fun share() {
            val api = model.dealerReportRepository.shareLink(model.dealerId)
            when (api) {
                is ApiResult.Success -> {
                    val qs = filters.toQuery()
                    // With a query "make=ford", the link becomes "<link>&make=ford". With an empty
                    // query, the link is used unchanged.
                    val url = if (qs.isEmpty()) api.data else "${api.data}&$qs"
                    // Sharing state is cleared before the link is emitted.
                    model._shareReport.value =
                        model._shareReport.value.copy(busy = false, error = null)
                    // Stage the link for the UI to share.
                    model._shareReportLink.tryEmit(
                        ShareReportLink(url, storeName, filters.summary(), recipients),
                    )
                }
                is ApiResult.NetworkError ->
                    model._shareReport.value = model._shareReport.value.copy(
                        busy = false,
                        error = "Couldn't reach the hub. Check your connection and try again.",
                    )
                is ApiResult.HttpError -> when {
                    // Auth rejected and the session is gone → sign out.
                    model.isAuthGone(api) && !model.authRepository.hasSession() -> {
                        // No error text is set here, because the sign-out signal that follows replaces
                        // it.
                        model._shareReport.value =
                            model._shareReport.value.copy(busy = false)
                        model._signedOut.tryEmit(Unit)
                    }
                    // The hub reports no link for this store.
                    api.message == "no_link" ->
                        model._shareReport.value = model._shareReport.value.copy(
                            busy = false,
                            error = "This store's report link is not available right now. Try again, or ask an admin to check it in the hub under Dealers, Settings.",
                        )
                    else ->
                        model._shareReport.value = model._shareReport.value.copy(
                            busy = false,
                            error = "Couldn't get the report link (${api.message}).",
                        )
                }
            }
        }
    }

    /**
     * Unlike refresh, this drops any shown list and shows Loading first.
     */
    fun load() {
        _uiState.value = InventoryUiState.Loading
        viewModelScope.launch { fetch(isRefresh = false) }
    }

    /** Syncs the store from AutoClip, re-fetches the list and rebuilds the Success payload. */
    fun refresh() {
        // A second refresh while one is already in flight is a no-op.
        if (refreshInFlight) return
        // Set before launching, so a second call in the same frame already sees it.
        refreshInFlight = true
        // While Success, flip the refresh spinner; it is torn down once the fetch ends.
        val current = _uiState.value
        if (current is InventoryUiState.Success) {
            _uiState.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch { refreshInventory() }
    }

    /**
     * Syncs the store from AutoClip, then re-fetches. Only a lost session skips the fetch.
     */
    private suspend fun refreshInventory() {
        try {
            when (val sync = vehiclesRepository.syncStoreFromAutoClip(dealerId)) {
                is ApiResult.Success -> Unit
                // AutoClip unreachable — don't block: fall through and re-fetch whatever cache holds.
                is ApiResult.NetworkError -> _toast.tryEmit("Couldn't reach AutoClip — showing last synced.")
                is ApiResult.HttpError -> if (isAuthGone(sync) && !authRepository.hasSession()) {
                    _signedOut.tryEmit(Unit)       // session gone → app-wide sign-out
                    return                          // finally still clears the refresh flags
                } else {
                    _toast.tryEmit("Couldn't reach AutoClip — showing last synced.")
                }
            }
            // Runs after the sync, reading the freshly synced store, or the cache when sync failed.
            fetch(isRefresh = true)
        } finally {                    // clear the refresh flags whatever the outcome
            // Reset even on the early return, so another refresh can start.
            refreshInFlight = false
            (_uiState.value as? InventoryUiState.Success)?.let {
                if (it.isRefreshing) _uiState.value = it.copy(isRefreshing = false)
            }
        }
    }

    // ---- Filter / sort mutations (local, no network) --------------------

    fun onQueryChange(value: String) { filters = filters.copy(query = value); recompute() }

    fun onConditionChange(value: ConditionFilter) {
        filters = filters.copy(condition = value); persistFilters(); recompute()
    }

    fun onPhotoNoneOnlyChange(value: Boolean) {
        filters = filters.copy(photoNoneOnly = value); persistFilters(); recompute()
    }

    /** Commits the photo-count range from the slider. A [high] at (or past) the current
     *  slider maximum is stored as [Int.MAX_VALUE] so cars whose photo count climbed past
     *  that maximum after the bound was set aren't clipped out. Persists + recomputes
     *  like the other toggles. */
    fun onPhotoRangeChange(low: Int, high: Int) {
        // Example: photoCountMax 50, slider high 50 → stored Int.MAX_VALUE; slider high 40 →
        // stored 40.
        val storedHigh = if (high >= photoCountMax) Int.MAX_VALUE else high
        filters = filters.copy(photoRangeLow = low, photoRangeHigh = storedHigh)
        persistFilters(); recompute()
    }

    fun onPhotographedTodayChange(value: Boolean) {
        filters = filters.copy(photographedToday = value); persistFilters(); recompute()
    }

    fun onHideSoldChange(value: Boolean) {
        filters = filters.copy(hideSold = value); persistFilters(); recompute()
    }

    fun onHideNotedTodayChange(value: Boolean) {
        filters = filters.copy(hideNotedToday = value); persistFilters(); recompute()
    }

    /** Narrows to vehicles marked dealer-ready. Session-only — not persisted. */
    fun onReadyForPhotosChange(value: Boolean) {
        // Session-only: no persistFilters call, so it resets on the next launch.
        filters = filters.copy(readyForPhotos = value); recompute()
    }

    /** Sets the sort field and direction in one shot. */
    fun onSortChange(field: SortField, dir: SortDirection) {
        filters = filters.copy(sortField = field, sortDir = dir); persistFilters(); recompute()
    }

    /**
     * Defaults also clear the query and ready-for-photos, then the defaults are persisted.
     */
    fun onResetFilters() { filters = InventoryFilters(); persistFilters(); recompute() }

    /** Writes the current [filters] back to [UiPrefs] so the next launch restores them.
     *  The search query and ready-for-photos are not persisted. */
    private fun persistFilters() {
        uiPrefs.savedCondition = filters.condition.name
        uiPrefs.savedPhotoNoneOnly = filters.photoNoneOnly
        uiPrefs.savedPhotoRangeLow = filters.photoRangeLow
        uiPrefs.savedPhotoRangeHigh = filters.photoRangeHigh
        uiPrefs.savedPhotographedToday = filters.photographedToday
        uiPrefs.savedHideSold = filters.hideSold
        uiPrefs.savedHideNotedToday = filters.hideNotedToday
        uiPrefs.savedSortField = filters.sortField.name
        uiPrefs.savedSortDir = filters.sortDir.name
    }

    /** Reconciles a persisted photo ceiling against a freshly loaded inventory.
     *
     *  - The [Int.MAX_VALUE] "no upper bound" sentinel is kept as is.
     *  - Any other high at-or-past the current max is replaced by the sentinel, so it
     *    no longer clips cars out of range. Persists a changed bound. */
    private fun healStalePhotoCeiling() {
        val high = filters.photoRangeHigh
        if (high == Int.MAX_VALUE) return // "no upper bound" sentinel — nothing to heal
        // A configured high at-or-past the current max reads as unbounded.
        if (high >= photoCountMax) {
            filters = filters.copy(photoRangeHigh = Int.MAX_VALUE)
            persistFilters()
        }
    }

    // ---- Fetch + compute ------------------------------------------------

    private suspend fun fetch(isRefresh: Boolean) {
        when (val result = vehiclesRepository.fetchVehicles(dealerId)) {
            is ApiResult.Success -> {
                loaded = result.data
                // Recompute the photo-count slider range from this fetch's data.
                photoCountMax = derivePhotoCountMax(loaded)
                // Must run after photoCountMax is derived and before recompute, so the first
                // repaint uses the healed bound.
                healStalePhotoCeiling()
                // This first pass uses the key/note/staged sets from the previous fetch (empty on
                // first load).
                recompute() // rebuild now so the list repaints before membership lands
                // The membership reads are independent, so they all start together and
                // are applied one after another as they are awaited.
                val keyDeferred = viewModelScope.async {
                    keyListRepository.membershipIds()
                }
                val noteDeferred = viewModelScope.async {
                    notesRepository.postingIdsWithNotes(dealerId)
                }
                val latestNoteDeferred = viewModelScope.async {
                    notesRepository.latestNotePerPosting(dealerId)
                }
                val notedTodayDeferred = viewModelScope.async {
                    notesRepository.postingIdsWithNotesSince(dealerId, startOfTodayIso())
                }
                // Staged photo counts + latest stage times come from local disk.
                val stagedDeferred = viewModelScope.async(Dispatchers.IO) { fetchStagedDeferred() }
                val clipDeferred = viewModelScope.async {
                    vehiclesRepository.fetchActiveClipCounts(dealerId)
                }

                // A failed key/note read keeps the prior value.
                val keyListResult = keyDeferred.await()
                if (keyListResult is ApiResult.Success) keyListIds = keyListResult.data
                val noteResult = noteDeferred.await()
                if (noteResult is ApiResult.Success) noteIds = noteResult.data
                val latestNoteResult = latestNoteDeferred.await()
                // Unlike the key/note sets, latest notes, noted-today and clip counts fall back to
                // empty on a failed read.
                latestNotes = if (latestNoteResult is ApiResult.Success) latestNoteResult.data ?: emptyMap() else emptyMap()
                val notedTodayResult = notedTodayDeferred.await()
                notedTodayIds = if (notedTodayResult is ApiResult.Success) notedTodayResult.data ?: emptySet() else emptySet()
                val (stagedC, stagedL) = stagedDeferred.await()
                stagedCounts = stagedC
                stagedLatestAt = stagedL
                val clipResult = clipDeferred.await()
                clipCounts = if (clipResult is ApiResult.Success) clipResult.data ?: emptyMap() else emptyMap()

                recompute() // membership applied — toggle icons + staged status correct
            }
            is ApiResult.NetworkError -> if (isRefresh && loaded.isNotEmpty()) {
                recompute() // keep the cached list visible
            } else {
                _uiState.value = InventoryUiState.Error(ErrorKind.Network)
            }
            is ApiResult.HttpError -> when {
                // A 401/403 while a session still exists falls through to the branches below.
                isAuthGone(result) && !authRepository.hasSession() -> _signedOut.tryEmit(Unit)
                isRefresh && loaded.isNotEmpty() -> recompute()
                else -> _uiState.value = InventoryUiState.Error(ErrorKind.Server)
            }
        }
    }

    /**
     * The staged photo counts and the latest import time per loaded posting, from the staged photo store.
     */
    private fun fetchStagedDeferred(): Pair<Map<Long, Int>, Map<Long, Long>> {
        // One id list feeds both store lookups, so both cover the same postings.
        val ids = loaded.map { it.postingId }
        return stagedPhotoStore.countsFor(ids) to stagedPhotoStore.latestImportedAtFor(ids)
    }

    /**
     * Only 401 and 403 count. Callers also require hasSession() to be false before signing out.
     */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)

    /** Re-reads one vehicle's staged photo state from the on-disk store, folds it into
     *  the derived maps, then recomputes — without a full [refresh]. */
    private fun refreshVehicleCover(postingId: Long) {
        viewModelScope.launch {
            // Offload the staged read; update the observed state on Main (viewModelScope).
            val (count, latest) = withContext(Dispatchers.IO) {
                (stagedPhotoStore.countsFor(listOf(postingId))[postingId] ?: 0) to
                    stagedPhotoStore.latestImportedAtFor(listOf(postingId))[postingId]
            }
            // A zero count or null time removes the key, keeping "absent == nothing staged".
            stagedCounts = if (count > 0) stagedCounts + (postingId to count) else stagedCounts - postingId
            stagedLatestAt = if (latest != null) stagedLatestAt + (postingId to latest) else stagedLatestAt - postingId
            recompute()
        }
    }

    /**
     * Rebuilds the UI state from the loaded snapshot. An empty inventory, or one the
     * active filters reduce to zero, becomes its own empty state instead of a list.
     */
    private fun recompute() {
        // The Empty state still carries photoCountMax so the filter UI keeps its range.
        if (loaded.isEmpty()) {
            // No vehicles at all — nothing to hint at, so clear the coachmark.
            _showQuickNoteHint.value = false
            _uiState.value = InventoryUiState.Empty(
                reason = EmptyReason.NoVehicles,
                filters = filters,
                total = 0,
                photoCountMax = photoCountMax,
            )
            return
        }
        val visible = applyFiltersAndSort(loaded, filters, photoCountMax)
        if (visible.isEmpty()) {
            _showQuickNoteHint.value = false
            // Matches the trimmed query check in applyFiltersAndSort, so a whitespace-only query
            // reads as no search.
            val reason = if (filters.query.isNotBlank()) {
                EmptyReason.NoSearchMatches
            } else {
                EmptyReason.NoFilterMatches
            }
            _uiState.value = InventoryUiState.Empty(
                reason = reason,
                filters = filters,
                total = loaded.size,
                photoCountMax = photoCountMax,
            )
        } else {
            // Show the quick-note coachmark only while the "seen" pref is unset.
            _showQuickNoteHint.value = !uiPrefs.quickNoteHintSeen
            _uiState.value = InventoryUiState.Success(
                all = loaded,
                filters = filters,
                visible = visible,
                total = loaded.size,
                photoCountMax = photoCountMax,
                isRefreshing = (_uiState.value as? InventoryUiState.Success)?.isRefreshing ?: false,
                keyListIds = keyListIds,
                noteIds = noteIds,
                latestNotes = latestNotes,
                notedTodayIds = notedTodayIds,
                stagedCounts = stagedCounts,
                clipCounts = clipCounts,
                syncStatuses = syncStatuses,
            )
        }
    }

    /**
     * Toggles a car's key-list membership. The write is optimistic: flips [keyListIds]
     * and recomputes so the icon updates in the same frame, then rolls back on failure.
     */
    fun onToggleKey(postingId: Long) {
        // Ignore a tap while this row's write is already pending.
        if (postingId in togglingKeys) return
        togglingKeys += postingId
        // A rollback flips back only this posting's entry, leaving other changes in place.
        val before = keyListIds
        val willAdd = postingId !in before
        keyListIds = if (willAdd) before + postingId else before - postingId
        recompute()
        viewModelScope.launch {
            val result = if (willAdd) {
                keyListRepository.add(postingId)
            } else {
                keyListRepository.remove(postingId)
            }
            val reverted = if (willAdd) keyListIds - postingId else keyListIds + postingId
            when (result) {
                is ApiResult.Success -> emitToggleConfirm(postingId, added = willAdd)
                is ApiResult.NetworkError -> revertKey(reverted, "No connection — try again.")
                is ApiResult.HttpError -> if (isAuthGone(result) && !authRepository.hasSession()) {
                    revertKey(reverted, "You've been signed out — sign in again.")
                    _signedOut.tryEmit(Unit)
                } else {
                    revertKey(reverted, "Couldn't update key list. Try again.")
                }
            }
            // Released only after the result is handled, so the row accepts taps again once the
            // icon is final.
            togglingKeys -= postingId
        }
    }

    /** Confirm toast for a key-list toggle, naming the vehicle by its stock number
     *  ("#123") or "vehicle" when it has none. */
    private fun emitToggleConfirm(postingId: Long, added: Boolean) {
        // Example: stock "123" → "Added #123 to key list"; null or blank stock → "Added vehicle to
        // key list".
        val refTag = loaded.firstOrNull { it.postingId == postingId }?.stockNumber
            ?.takeIf { it.isNotBlank() }?.let { "#$it" } ?: "vehicle"
        _toast.tryEmit(if (added) "Added $refTag to key list" else "Removed $refTag")
    }

    /** A shared revert for a failed toggle. */
    private fun revertKey(previous: Set<Long>, message: String) {
        keyListIds = previous
        recompute()
        _toast.tryEmit(message)
    }

    /** Adds [postingId] to the device print queue, or toasts when it is already queued.
     *  The vehicle's label is copied into the item, then its tickets are requested in
     *  the background. */
    fun onAddToPrintQueue(postingId: Long) {
        // A posting id not in the loaded list is ignored silently.
        val vehicle = loaded.firstOrNull { it.postingId == postingId } ?: return
        if (printQueueStore.contains(postingId)) {
            _toast.tryEmit("Already in print queue")
            return
        }
        printQueueStore.add(
            PrintQueueItem(
                postingId,
                vehicle.vin,
                vehicleDisplayTitle(vehicle),
                System.currentTimeMillis(),
                emptyList(),
                emptySet(),
                dealerId = vehicle.dealerId,
            ),
        )
        _toast.tryEmit("Added to print queue")
        // The item is already queued and toasted; the ticket request's result is not checked here.
        viewModelScope.launch { printQueueRepository.requestTickets(dealerId, listOf(postingId)) }
    }

    /** Re-syncs key-list and note membership from the server. No-op before the first load. */
    fun refreshMembership() {
        // Also a no-op when the last fetch returned no vehicles.
        if (loaded.isEmpty()) return
        viewModelScope.launch {
            val keyListDeferred = async { keyListRepository.membershipIds() }
            val noteDeferred = async { notesRepository.postingIdsWithNotes(dealerId) }
            val latestNoteDeferred = async { notesRepository.latestNotePerPosting(dealerId) }
            // These async calls are children of this launch.
            val notedTodayDeferred = async { notesRepository.postingIdsWithNotesSince(dealerId, startOfTodayIso()) }
            // Keep the prior value on any failed read so a blip can't blank shown state.
            val keyListResult = keyListDeferred.await()
            if (keyListResult is ApiResult.Success) keyListIds = keyListResult.data
            val notesResult = noteDeferred.await()
            if (notesResult is ApiResult.Success) noteIds = notesResult.data
            val latestNotesResult = latestNoteDeferred.await()
            // Unlike fetch, a failed read here keeps the prior latest notes and noted-today set.
            if (latestNotesResult is ApiResult.Success) latestNotes = latestNotesResult.data
            val notedTodayResult = notedTodayDeferred.await()
            if (notedTodayResult is ApiResult.Success) notedTodayIds = notedTodayResult.data
            recompute()
        }
    }

    /** Start of "today" in the device-local zone as an ISO-8601 instant. */
    private fun startOfTodayIso(): String =
        java.time.LocalDate.now(java.time.ZoneId.systemDefault())
            .atStartOfDay(java.time.ZoneId.systemDefault())
            .toInstant().toString()

    /** Dismisses the quick-note coachmark and persists that it was seen so it
     *  doesn't show again. */
    fun dismissQuickNoteHint() {
        // Persisted first so the hint stays gone even if the screen is rebuilt.
        uiPrefs.quickNoteHintSeen = true
        _showQuickNoteHint.value = false
    }

    /**
     * Builds a report for the currently visible vehicles of [dealership]. Signs out
     * when the session is gone and shows the empty dialog when nothing is visible.
     */
    fun generateReport(dealership: String) {
        // Ignore while a report is already in flight.
        if (_reportState.value is ReportUiState.Generating) return
        // Session is checked before visibility, so a signed-out user never sees the empty dialog.
        if (!authRepository.hasSession()) {
            _signedOut.tryEmit(Unit)
            return
        }
        // Only a Success state has visible vehicles; Loading, Empty and Error all lead to
        // EmptyNoVehicles.
        val visibleVehicles = (_uiState.value as? InventoryUiState.Success)?.visible.orEmpty()
        if (visibleVehicles.isEmpty()) {
            _reportState.value = ReportUiState.EmptyNoVehicles
            return
        }

        _reportState.value = ReportUiState.Generating
        // The summary and the vehicle list are captured now, so later filter changes don't alter
        // this report.
        val summary = filters.reportSummary(photoCountMax)
        viewModelScope.launch { generateReport(visibleVehicles, dealership, summary) }
    }

    /**
     * Builds the report from one notes fetch; the report timestamp is taken only on success.
     */
    private suspend fun generateReport(
        vehicles: List<Vehicle>,
        dealership: String,
        summary: String,
    ) {
        // One call for the notes of all the given vehicles' postings.
        when (val nr = notesRepository.notesForPostings(vehicles.map { it.postingId })) {
            is ApiResult.Success -> _reportState.value = ReportUiState.Ready(
                ReportData(dealership, summary, System.currentTimeMillis(), vehicles, nr.data)
            )
            is ApiResult.NetworkError ->
                _reportState.value =
                    ReportUiState.Error("Couldn't load notes for the report. Check your connection and try again.")
            is ApiResult.HttpError -> {
                // Sign out only when auth is gone and no session remains; other HTTP errors are shown.
                if (isAuthGone(nr) && !authRepository.hasSession()) {
                    // Idle rather than Error, since the user is being signed out.
                    _reportState.value = ReportUiState.Idle
                    _signedOut.tryEmit(Unit)
                } else {
                    _reportState.value =
                        ReportUiState.Error("Couldn't load notes for the report — nothing was generated. Please try again.")
                }
            }
        }
    }

    /** PDF handed to the share sheet — reset to Idle so the UI re-enables. */
    fun onReportConsumed() { _reportState.value = ReportUiState.Idle }

    /** PDF render failed — surface the error. */
    fun onReportRenderFailed() {
        _reportState.value = ReportUiState.Error("Couldn't create the PDF. Please try again.")
    }

    /** Dismisses the Empty/Error dialog without generating a PDF. */
    fun dismissReport() { _reportState.value = ReportUiState.Idle }

    // ---- Quick-note -----------------------------------------------------

    /** Loads the preset chips the first time the quick-note sheet opens.
     *  Idempotent while loading/loaded. */
    fun ensurePresetsLoaded() {
        // Reset the error on entry so a stale error doesn't surface on reopen; the posting flag is
        // left to the post in flight.
        _quickNote.value = _quickNote.value.copy(error = null)
        val current = _quickNote.value.presets
        // Runs after the error reset, so reopening always clears a stale error. A preset
        // Error state allows a retry.
        if (presetsLoadInFlight || current is PresetsUi.Success) return
        presetsLoadInFlight = true
        _quickNote.value = _quickNote.value.copy(presets = PresetsUi.Loading)
        viewModelScope.launch {
            val result = notesRepository.getPresets()
            // Cleared before the result is applied, so a failed load can be retried at once.
            presetsLoadInFlight = false
            _quickNote.value = when (result) {
                is ApiResult.Success -> _quickNote.value.copy(presets = PresetsUi.Success(result.data))
                is ApiResult.NetworkError ->
                    _quickNote.value.copy(presets = PresetsUi.Error)
                is ApiResult.HttpError -> {
                    // The preset error state is set even when signing out.
                    if (isAuthGone(result) && !authRepository.hasSession()) _signedOut.tryEmit(Unit)
                    _quickNote.value.copy(presets = PresetsUi.Error)
                }
            }
        }
    }

    /** Posts [body] (trimmed) as a note on [postingId]. Blank bodies are ignored, and
     *  the busy guard blocks re-entry since posting is not idempotent. */
    fun postQuickNote(postingId: Long, body: String) {
        val text = body.trim()
        // Whitespace-only input is ignored without touching the busy flag.
        if (text.isEmpty()) return
        // Ignore a second post while one is in flight.
        if (_quickNote.value.posting) return
        _quickNote.value = _quickNote.value.copy(posting = true, error = null)
        viewModelScope.launch {
            when (val result = notesRepository.add(dealerId, postingId, text)) {
                is ApiResult.Success -> {
                    val note = result.data
                    // Local sets are patched from the returned note, so the row updates without a
                    // refetch.
                    latestNotes = latestNotes + (postingId to note)
                    noteIds = noteIds + postingId
                    notedTodayIds = notedTodayIds + postingId
                    // Replaces the whole sheet state with defaults, presets included.
                    _quickNote.value = QuickNoteUi()
                    recompute()
                    _quickNotePosted.tryEmit(Unit)
                    _quickNoteUndoable.tryEmit(QuickNotePosted(noteId = note.id, postingId = postingId))
                }
                is ApiResult.NetworkError -> failQuickNote("No connection — try again.")
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        failQuickNote("You've been signed out — sign in again."); _signedOut.tryEmit(Unit)
                    } else {
                        failQuickNote("Couldn't save note. Try again.")
                    }
                }
            }
        }
    }

    /** Undoes a quick-note post by deleting the server note [noteId]. */
    fun undoQuickNote(noteId: String, postingId: Long) {
        viewModelScope.launch {
            when (val result = notesRepository.deleteOwn(noteId)) {
                is ApiResult.Success -> {
                    _toast.tryEmit("Note removed")
                    // The server is re-read instead of editing locally, because only the server
                    // knows the posting's next-latest note.
                    refreshMembership()
                }
                is ApiResult.NetworkError -> _toast.tryEmit("No connection — try again.")
                is ApiResult.HttpError -> {
                    _toast.tryEmit(
                        if (isAuthGone(result) && !authRepository.hasSession()) {
                            // Sign-out fires before the toast text is returned.
                            _signedOut.tryEmit(Unit); "You've been signed out — sign in again."
                        } else {
                            "Couldn't undo. Try again."
                        },
                    )
                }
            }
        }
    }

    private fun failQuickNote(message: String) {
        _quickNote.value = _quickNote.value.copy(posting = false, error = message)
        _toast.tryEmit(message)
    }

    // ---- Derivation / filter / sort (pure) ------------------------------

    /** The photo-count slider ceiling: the highest loaded photo count, floored at 30
     *  and rounded up to the next multiple of 10. */
    private fun derivePhotoCountMax(vehicles: List<Vehicle>): Int =
        vehicles.maxOfOrNull { it.photoCount ?: 0 }?.coerceAtLeast(30)?.let { ((it + 9) / 10) * 10 } ?: 30

    private fun applyFiltersAndSort(
        source: List<Vehicle>,
        f: InventoryFilters,
        photoMax: Int,
    ): List<Vehicle> {
        // Locale.US keeps case folding the same on every device locale; searchMatches lowercases
        // the same way.
        val q = f.query.trim().lowercase(Locale.US)
        // System default zone, the same one isStagedToday converts stage times into.
        val today = LocalDate.now()
        val filtered = source
            .asSequence()
            .filter { !f.hideSold || (!it.isSold && !it.isWholesale) }
            // Hide cars that already carry a note posted today.
            .filter { !f.hideNotedToday || it.postingId !in notedTodayIds }
            // Only vehicles marked dealer-ready.
            .filter { !f.readyForPhotos || it.dealerReady }
            .filter { conditionMatches(it, f.condition) }
            .filter { photoMatches(it, f, photoMax, today) }
            .filter { q.isEmpty() || searchMatches(it, q) }
            .toList()
        return sort(filtered, f.sortField, f.sortDir)
    }

    /**
     * A null condition, or one that is neither "new" nor "used" after trimming, matches only All.
     */
    private fun conditionMatches(v: Vehicle, filter: ConditionFilter): Boolean = when (filter) {
        ConditionFilter.All -> true
        else -> v.condition?.trim()?.let {
            when (filter) {
                ConditionFilter.New -> it.equals("new", ignoreCase = true)
                ConditionFilter.Used -> it.equals("used", ignoreCase = true)
                ConditionFilter.All -> true
            }
        } ?: false
    }

    /**
     * Photo-count + photographed-today for one vehicle. The count prefers STAGED photos
     * and falls back to the server's [Vehicle.photoCount]; the photographed-today axis
     * checks either today's STAGED capture or the server's [Vehicle.photoDate]. It reads
     * the maps directly so [refreshVehicleCover] is picked up immediately. A vehicle with
     * nothing staged and no server count reads "none".
     */
    private fun photoMatches(v: Vehicle, f: InventoryFilters, photoMax: Int, today: LocalDate): Boolean {
        // A staged count of 0 falls back to the server count; a null server count reads as 0.
        val count = stagedCounts[v.postingId]?.takeIf { it > 0 } ?: v.photoCount ?: 0
        val passesCount = when {
            // None-only takes precedence over the range.
            f.photoNoneOnly -> count == 0
            f.isPhotoRangeActive(photoMax) -> {
                // Clamp the ends into [0, photoMax] so a stored edge left over from an
                // older/larger range can't be backwards.
                val lo = f.photoRangeLow.coerceIn(0, photoMax)
                // Example: photoMax 40, low 45, high 10 → lo 40, hi 40. A high of Int.MAX_VALUE
                // clamps to photoMax.
                val hi = f.photoRangeHigh.coerceAtLeast(lo).coerceAtMost(photoMax)
                count in lo..hi
            }
            else -> true
        }
        if (!passesCount) return false
        return !f.photographedToday || isPhotographedToday(v, today)
    }

    /** True when the car has STAGED photos from today OR the server's `photoDate`
     *  falls on [today]. A null / blank / malformed `photoDate` is simply false. */
    private fun isPhotographedToday(v: Vehicle, today: LocalDate): Boolean {
        if (isStagedToday(v.postingId, today)) return true
        val date = v.photoDate
        // The length check keeps substring(0, 10) from throwing; that exception would not be
        // caught by the parse catch below.
        if (date.isNullOrBlank() || date.length < 10) return false // null/blank/garbage → not today
        return try {
            // Tolerate datetime shapes by taking the leading yyyy-MM-dd.
            LocalDate.parse(date.substring(0, 10)) == today
        } catch (_: DateTimeParseException) {
            false
        }
    }

    /** True when [postingId]'s most-recent stage fell on [today] in the device-local zone. */
    private fun isStagedToday(postingId: Long, today: LocalDate): Boolean {
        val latest = stagedLatestAt[postingId] ?: return false
        // Epoch millis placed in the device zone, so a stage just before local midnight counts for
        // that day.
        val staged = Instant.ofEpochMilli(latest).atZone(ZoneId.systemDefault()).toLocalDate()
        return staged == today
    }

    private fun searchMatches(v: Vehicle, q: String): Boolean {
        val stock = v.stockNumber?.lowercase(Locale.US).orEmpty()
        val year = v.year?.toString().orEmpty()
        val vin = v.vin?.lowercase(Locale.US).orEmpty()
        // Last 6 of the VIN as its own search key.
        val vinTail = if (vin.length >= 6) vin.takeLast(6) else vin
        // Example: year 2019 matches queries "201" and "19". Make and model are lowercased with
        // Locale.US to match q.
        return stock.contains(q) ||
            vin.contains(q) ||
            vinTail.contains(q) ||
            (v.make?.lowercase(Locale.US)?.contains(q) == true) ||
            (v.model?.lowercase(Locale.US)?.contains(q) == true) ||
            year.contains(q)
    }

    /** Nulls always last regardless of [dir]: partition nulls out, sort the rest, then append. */
    private fun sort(source: List<Vehicle>, field: SortField, dir: SortDirection): List<Vehicle> {
        val (nonNull, nulls) = when (field) {
            // A whitespace-only stock number goes with the nulls. The selector sorts the untrimmed
            // lowercased value.
            SortField.Stock -> partitionBy(source) { it.stockNumber?.trim()?.takeIf(String::isNotEmpty) }
                .sortedComparable(dir) { it.stockNumber!!.lowercase(Locale.US) }
            SortField.Year -> partitionBy(source) { it.year }
                .sortedComparable(dir) { it.year!! }
            SortField.Mileage -> partitionBy(source) { it.miles }
                .sortedComparable(dir) { it.miles!! }
            // A price with no digits parses to null and sorts last.
            SortField.Price -> partitionBy(source) { parsePrice(it.sellingPrice) }
                .sortedComparable(dir) { parsePrice(it.sellingPrice)!! }
            // No null partition: a missing count sorts as 0 among the zero-photo cars.
            SortField.PhotoCount -> Pair(source, emptyList<Vehicle>())
                .sortedComparable(dir) { it.photoCount ?: 0 }
            SortField.RecentlyPhotographed -> partitionBy(source) { it.photoDate?.trim()?.takeIf(String::isNotEmpty) }
                .sortedComparable(dir) { it.photoDate!! } // ISO date strings sort lexically in date order
            SortField.DaysInStock -> partitionBy(source) { it.daysInStock }
                .sortedComparable(dir) { it.daysInStock!! }
        }
        // Nulls keep their source order and come last for both directions.
        return nonNull + nulls
    }

    private inline fun <K> partitionBy(
        source: List<Vehicle>,
        key: (Vehicle) -> K,
    ): Pair<List<Vehicle>, List<Vehicle>> {
        val nonNull = mutableListOf<Vehicle>()
        val nulls = mutableListOf<Vehicle>()
        // Runs the key once per vehicle; only vehicles with a non-null key go into the first list,
        // which the `!!` selectors rely on.
        for (v in source) if (key(v) != null) nonNull += v else nulls += v
        return nonNull to nulls
    }

    private inline fun <T : Comparable<T>> Pair<List<Vehicle>, List<Vehicle>>.sortedComparable(
        dir: SortDirection,
        crossinline selector: (Vehicle) -> T,
    ): Pair<List<Vehicle>, List<Vehicle>> {
        val sorted = if (dir == SortDirection.Asc) {
            // sortedBy and sortedByDescending are stable, so equal keys keep their source order.
            first.sortedBy { selector(it) }
        } else {
            first.sortedByDescending { selector(it) }
        }
        return sorted to second
    }

    /** Keeps only digits and the first ".", so "$24,999" → 24999.0 and "1.2.3"
     *  parses as 1.23. Null/blank input → null. */
    private fun parsePrice(raw: String?): Double? {
        if (raw.isNullOrBlank()) return null
        val filtered = buildString {
            var seenDot = false
            for (c in raw) when {
                c.isDigit() -> append(c)
                c == '.' && !seenDot -> { append(c); seenDot = true }
            }
        }
        return filtered.toDoubleOrNull()
    }
}
