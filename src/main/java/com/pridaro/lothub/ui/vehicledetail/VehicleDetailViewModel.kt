package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.AddonCatalogue
import com.pridaro.lothub.data.addendum.CapturedAddendum
import com.pridaro.lothub.data.addendum.formatCents
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.model.DecodeChoices
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.ResendOutcome
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehicleNote
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.ListingPhotos
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueItem
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhoto
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.data.video.VideoConfigRepository
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import com.pridaro.lothub.ui.printqueue.AddendumCaptureRequest
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi
import com.pridaro.lothub.ui.printqueue.NewAddonKind
import com.pridaro.lothub.ui.printqueue.NewAddonRequest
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

class VehicleDetailViewModel(
    private val postingId: Long,
    private val vehiclesRepository: VehiclesRepository,
    private val authRepository: AuthRepository,
    private val keyListRepository: KeyListRepository,
    private val notesRepository: NotesRepository,
    private val sessionIdentity: SessionIdentity,
    private val captureSessionStore: CaptureSessionStore,
    private val stagedPhotoStore: StagedPhotoStore,
    private val stagedRecordRepository: StagedRecordRepository,
    private val uiPrefs: UiPrefs,
    private val shootGuideRepository: ShootGuideRepository,
    private val vehicleImagesSource: ExistingPhotosSource,
    private val carSyncQueue: CarSyncQueue,
    private val carSyncStatusStore: CarSyncStatusStore,
    private val billingRepository: BillingRepository,
    private val printQueueStore: PrintQueueStore,
    internal val printQueueRepository: PrintQueueRepository,
    private val videoConfigRepository: VideoConfigRepository,
    private val addendumRepository: AddendumRepository? = null,
) : ViewModel() {

    private companion object {
        /** The characters allowed in a stock number. */
        val STOCK_NUMBER_CHARS = Regex("^[A-Za-z0-9 #_.-]+$")
    }

    private var keyToggleInFlight: Boolean = false

    // Bumped on every cover refresh and carried into the state so the screen sees a change.
    private var refreshNonce: Int = 0

    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)
    val uiState: StateFlow<VehicleDetailUiState> = _uiState.asStateFlow()

    /**
     * Guide-chooser sub-state, kept separate from [uiState]. Starts at
     * [GuideChooserState.Loading]; [loadGuides] owns the actual fetch, run
     * independently of [load] at init.
     */
    private val _guideState = MutableStateFlow<GuideChooserState>(GuideChooserState.Loading)
    val guideState: StateFlow<GuideChooserState> = _guideState.asStateFlow()

    // One-shot sign-out events. replay=0: a stale replayed event must not fire again.
    private val _signedOut = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    /**
     * With no collector, an emitted event is dropped. The single buffer slot only lets one event
     * wait while a collector is busy.
     */
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    // One-shot messages for the screen. replay=0: a stale replayed toast must not pop on reopen.
    private val _toast = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    // One-shot effects for the host, such as launching another app.
    private val _effects = MutableSharedFlow<VehicleDetailEffect>(extraBufferCapacity = 1)
    val effects: SharedFlow<VehicleDetailEffect> = _effects.asSharedFlow()

    /**
     * The vehicle and guide fetches start side by side, so the guide chooser may run before the
     * vehicle is loaded.
     */
    init {
        load()
        loadGuides()
        // Mirror this posting's print-queue membership onto the vehicle state, also when the queue
        // changes while the screen is open.
        viewModelScope.launch {
            printQueueStore.items.collect { value ->
                // Queue changes arriving before the state is Success are dropped; the flag then waits
                // for the next emission.
                val current = _uiState.value as? VehicleDetailUiState.Success ?: return@collect
                val queued = postingId in value
                // Write only when membership actually changed.
                if (current.inPrintQueue != queued) {
                    _uiState.value = current.copy(inPrintQueue = queued)
                }
            }
        }
        // Watch this posting's sync status; the first emission only records the starting value.
        viewModelScope.launch {
            var first = true
            var previousState: SyncState? = null
            // A posting missing from the map reads as null, so a later SYNCED counts as a change.
            carSyncStatusStore.statuses.collect { statuses ->
                val state = statuses[postingId]?.state
                // A save that just finished may have changed the cover photo.
                if (!first && state == SyncState.SYNCED && previousState != SyncState.SYNCED) {
                    // Runs once per change into SYNCED; staying SYNCED never refreshes.
                    refreshVehicleCover()
                }
                first = false
                previousState = state
            }
        }
    }

    private val _addonsRow = MutableStateFlow<AddonsRowUi>(AddonsRowUi.Hidden)
    val addonsRow: StateFlow<AddonsRowUi> = _addonsRow.asStateFlow()

    private val _addendumSheet = MutableStateFlow<AddendumSheetUi>(AddendumSheetUi.Hidden)
    internal val addendumSheet: StateFlow<AddendumSheetUi> = _addendumSheet.asStateFlow()

    /**
     * Re-pulls just this vehicle from the API and puts it into the current
     * [VehicleDetailUiState.Success], bumping [refreshNonce] so the cover reloads. A no-op
     * when the fetch fails or the screen is not in [VehicleDetailUiState.Success].
     */
    private fun refreshVehicleCover() {
        viewModelScope.launch {
            val result = vehiclesRepository.getVehicle(postingId)
            if (result !is ApiResult.Success) return@launch
            // A successful result with no data leaves the state untouched, as a failure does.
            val fresh: Vehicle = result.data ?: return@launch
            refreshNonce++
            val current = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
            _uiState.value = current.copy(vehicle = fresh, refreshNonce = refreshNonce)
        }
    }

    private fun currentVehicle(): Vehicle? = (_uiState.value as? VehicleDetailUiState.Success)?.vehicle

    /**
     * Fetches the guide sets (via [shootGuideRepository]) and sets the chooser state. The
     * initial body style comes from the set matching the current vehicle's make/model/body,
     * otherwise from [uiPrefs]' last picked body style. Any exception leaves the chooser
     * at [GuideChooserState.Error].
     */
    fun loadGuides() {
        // Set synchronously so a retry shows Loading before the fetch is launched.
        _guideState.value = GuideChooserState.Loading
        viewModelScope.launch {
            _guideState.value = try {
                val data = shootGuideRepository.load()
                when {
                    !data.enabled -> GuideChooserState.Disabled
                    data.sets.isEmpty() -> GuideChooserState.Empty
                    else -> {
                        // Read when the guides arrive. If the vehicle is not loaded yet, make,
                        // model and body are null, and the body style falls back to the last one
                        // picked.
                        val currentVehicle = currentVehicle()
                        GuideChooserState.Ready(
                            sets = data.sets,
                            lastPickedBodyStyle = data.setForVehicle(
                                currentVehicle?.make,
                                currentVehicle?.model,
                                currentVehicle?.body,
                            )?.bodyStyle ?: uiPrefs.lastPickedBodyStyle,
                            optedOut = uiPrefs.shootGuideOptOut,
                        )
                    }
                }
            } catch (e: Exception) {
                GuideChooserState.Error
            }
        }
    }

    fun rememberBodyStyle(bodyStyle: String) {
        // Persist the last selection and reflect it in the visible pick.
        uiPrefs.lastPickedBodyStyle = bodyStyle
        // The preference is saved even when the chooser is not Ready. Only the visible state
        // update is skipped.
        _guideState.value = (_guideState.value as? GuideChooserState.Ready)
            ?.copy(lastPickedBodyStyle = bodyStyle) ?: return
    }

    fun setGuideOptedOut(optedOut: Boolean) {
        // Persist the "don't show again" choice and reflect it in the chooser state.
        uiPrefs.shootGuideOptOut = optedOut
        // As with the body style, the opt-out is persisted whatever the chooser state is.
        _guideState.value = (_guideState.value as? GuideChooserState.Ready)
            ?.copy(optedOut = optedOut) ?: return
    }

    fun load() {
        _uiState.value = VehicleDetailUiState.Loading
        // Every call yields a new nonce, carried into Success. This lets a reload of the same
        // vehicle produce a state that differs from the last one.
        refreshNonce++
        viewModelScope.launch {
            when (val result = vehiclesRepository.getVehicle(postingId)) {
                is ApiResult.Success -> {
                    val vehicle = result.data
                    // A successful call with no vehicle skips the key-list fetch and every
                    // follow-up loader.
                    if (vehicle == null) {
                        _uiState.value = VehicleDetailUiState.NotFound
                        return@launch
                    }
                    // Key-list membership; a failed fetch reads as not on the list.
                    val onList = when (val ids = keyListRepository.membershipIds()) {
                        is ApiResult.Success -> postingId in ids.data
                        else -> false
                    }
                    // The vehicle is persisted before the state is published, so loaders that read
                    // local storage see it.
                    withContext(Dispatchers.IO) {
                        persistVehicle(vehicle)
                    }
                    val staged = withContext(Dispatchers.IO) { loadStagedPhotos() }
                    _uiState.value = VehicleDetailUiState.Success(
                        vehicle = vehicle,
                        onKeyList = onList,
                        notes = NotesUi.Loading,
                        meId = sessionIdentity.userId,
                        stagedPhotos = staged,
                        hubStatus = StagedRecordStatus.Loading,
                        inPrintQueue = printQueueStore.contains(postingId),
                        refreshNonce = refreshNonce,
                    )
                    // These loaders run only after Success is set. loadHubStatus, for one, returns
                    // at once without it.
                    loadNotes()
                    loadHubStatus()
                    loadListingPhotos()
                    loadBilling()
                    loadDecode()
                    loadVideoEnabled()
                    loadAddons()
                }
                is ApiResult.HttpError -> {
                    // An auth error with no local session left means the user was signed out.
                    if ((result.code == 401 || result.code == 403) &&
                        !authRepository.hasSession()
                    ) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        _uiState.value = VehicleDetailUiState.Error(ErrorKind.Server)
                    }
                }
                is ApiResult.NetworkError ->
                    _uiState.value = VehicleDetailUiState.Error(ErrorKind.Network)
            }
        }
    }

    /** Re-reads the staged photos, then re-classifies the hub-held state.
     *
     *  The hub probe runs even when the local staged set is empty — the hub may
     *  still hold the record. A zero-count hub answer with no local photos folds
     *  to [StagedRecordStatus.None]. */
    fun refreshStaged() {
        viewModelScope.launch {
            val staged = withContext(Dispatchers.IO) { loadStagedPhotos() }
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = it.copy(stagedPhotos = staged)
            }
            // Re-probe the hub after the local re-read.
            loadHubStatus()
        }
    }

    /**
     * Classify the hub-held staged record from the hub's file count (see
     * [StagedRecordRepository.fetchHubCount]), falling back to the local staged
     * photos. A network failure is an error, not "no record". On auth errors the
     * local session is checked first: only a missing session signs out.
     *
     * The result is applied via [VehicleDetailUiState.Success.copy], so other
     * fields of the state are carried forward. A result that lands while no
     * Success state is shown is dropped.
     */
    fun loadHubStatus() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Show Loading while the hub is probed.
        _uiState.value = current.copy(hubStatus = StagedRecordStatus.Loading)
        // Each await below can let a newer load() replace the state, so every write re-checks that
        // Success is still shown instead of reusing current.
        viewModelScope.launch {
            // Local staged photo count, used when the hub has no record.
            val localCount = (_uiState.value as? VehicleDetailUiState.Success)?.stagedPhotos?.size ?: 0
            // Whether a staged upload is still pending.
            val pending = withContext(Dispatchers.IO) { hasPending() }
            when (val r = stagedRecordRepository.fetchHubCount(postingId)) {
                is ApiResult.Success -> {
                    val hubFiles = r.data
                    // A null count and a zero count are treated alike. For example, hub 0 with 3
                    // local photos gives Held(3, fromHub = false).
                    val status = when {
                        // Hub is the authority when it knows the record — its
                        // count wins (it can differ from the local preview).
                        hubFiles != null && hubFiles > 0 ->
                            StagedRecordStatus.Held(hubFiles, fromHub = true, pending = pending)
                        // Hub doesn't know this yet: fall back to the local
                        // staged set, shown as not yet saved.
                        localCount > 0 -> StagedRecordStatus.Held(localCount, fromHub = false, pending = true)
                        else -> StagedRecordStatus.None
                    }
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        _uiState.value = it.copy(hubStatus = status)
                    }
                }
                is ApiResult.NetworkError -> {
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        // The local count is kept so the error view can still show how many photos
                        // exist on the device.
                        _uiState.value = it.copy(hubStatus = StagedRecordStatus.Error(localCount))
                    }
                }
                is ApiResult.HttpError -> {
                    // A 401/403 signs out only when the local session is gone;
                    // otherwise it stays a retryable error.
                    if ((r.code == 401 || r.code == 403) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let {
                            _uiState.value = it.copy(hubStatus = StagedRecordStatus.Error(localCount))
                        }
                    }
                }
            }
        }
    }

    /** Opens the capture session for this vehicle, keyed by postingId. */
    private suspend fun persistVehicle(vehicle: Vehicle) {
        // dealerId comes from the Vehicle passed in; the open time is the wall clock at this call.
        captureSessionStore.openSession(
            postingId = postingId,
            dealerId = vehicle.dealerId,
            openedAt = System.currentTimeMillis(),
        )
    }

    /**
     * The currently staged photos for this vehicle; no stored entry for this postingId yields an
     * empty list, never null.
     */
    private suspend fun loadStagedPhotos(): List<StagedPhoto> =
        stagedPhotoStore.get(postingId)?.photos.orEmpty()

    /**
     * Whether this vehicle is among the pending hub sync ids. Reads the preference once per call;
     * later changes to it aren't observed here.
     */
    private suspend fun hasPending(): Boolean =
        postingId in uiPrefs.pendingHubSyncIds

    /**
     * Loads the listing photos for this posting and maps the result to the photo section's
     * status: [ListingPhotos.Disabled] hides the section, [ListingPhotos.Empty] shows the
     * empty state and [ListingPhotos.Unavailable] shows an error.
     */
    fun loadListingPhotos() {
        // Runs only once the vehicle detail has loaded; in any other state the call does nothing.
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        _uiState.value = current.copy(
            listingStatus = ListingPhotosStatus.Loading,
        )
        viewModelScope.launch {
            val newStatus = when (val result = vehicleImagesSource.listingPhotos(postingId)) {
                is ListingPhotos.Available -> {
                    // A null thumbnail on the first photo becomes an empty path. An empty photo
                    // list gives an empty path with a count of 0.
                    val firstPath = result.photos.firstOrNull()?.thumbnailUrl.orEmpty()
                    ListingPhotosStatus.Ready(
                        firstThumbnailUrl = firstPath,
                        count = result.photos.size,
                    )
                }
                ListingPhotos.Disabled -> ListingPhotosStatus.Hidden
                ListingPhotos.Empty -> ListingPhotosStatus.Empty
                ListingPhotos.Unavailable -> ListingPhotosStatus.Error
            }
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = it.copy(
                    listingStatus = newStatus,
                )
            }
        }
    }

    /**
     * Turns on the video entry when video is enabled for the vehicle's dealer. A vehicle
     * without a dealer id gets no entry.
     */
    fun loadVideoEnabled() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val dealerId = current.vehicle.dealerId ?: return

        viewModelScope.launch {
            val eligible = videoConfigRepository.isEnabled(dealerId)
            if (eligible) {
                (_uiState.value as? VehicleDetailUiState.Success)?.let {
                    // This only ever turns video on. A later false result never hides an entry
                    // that is already shown.
                    if (!it.videoEnabled) _uiState.value = it.copy(videoEnabled = true)
                }
            }
        }
    }

    /**
     * Loads the billing charges for this vehicle. A failure is shown by the billing section
     * only; the already-loaded vehicle detail stays as it is.
     */
    fun loadBilling() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val dealerId = current.vehicle.dealerId
        if (dealerId == null) {
            // No dealer id on the row: hide the billing section.
            _uiState.value = current.copy(
                billing = BillingSectionStatus.Hidden,
            )
            return
        }

        _uiState.value = current.copy(
            billing = BillingSectionStatus.Loading,
        )

        viewModelScope.launch {
            // Admin status is read once per load. showPrices stays at this value until billing is
            // loaded again.
            val dealerAdmin = sessionIdentity.isAdmin()
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = it.copy(
                    isAdmin = dealerAdmin,
                )
            }

            // The vin comes from the snapshot taken before launch, not from the state at the time
            // of the call.
            when (val result = billingRepository.listAvailableCharges(dealerId, postingId, current.vehicle.vin)) {
                is ApiResult.Success -> {
                    // Prices are shown only to dealer admins.
                    val newStatus = if (result.data.isEmpty()) {
                        BillingSectionStatus.Empty
                    } else {
                        BillingSectionStatus.Ready(result.data, showPrices = dealerAdmin)
                    }
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        _uiState.value = it.copy(
                            billing = newStatus,
                        )
                    }
                }
                is ApiResult.NetworkError -> {
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        _uiState.value = it.copy(
                            billing = BillingSectionStatus.Error,
                        )
                    }
                }
                is ApiResult.HttpError -> {
                    // Signing out needs both an auth failure and no remaining session. Any other
                    // HTTP error only marks the billing section as failed.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // With one buffer slot, tryEmit never suspends. If the slot is already
                        // full, the extra signal is dropped.
                        _signedOut.tryEmit(Unit)
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let {
                            _uiState.value = it.copy(
                                billing = BillingSectionStatus.Error,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Optimistic billing toggle. Flips `isOn` locally and adds [billableItemId] to
     * `togglingIds`, so a second toggle of the same charge is ignored while one is in
     * flight. Reconciles with the confirmed `isOn` on success and reverts on failure.
     */
    fun toggleBilling(billableItemId: String, on: Boolean) {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val dealerId = current.vehicle.dealerId ?: return
        val ready = current.billing as? BillingSectionStatus.Ready ?: return

        // While a toggle of this charge is in flight, repeat taps are ignored.
        if (ready.togglingIds.contains(billableItemId)) return

        // The pre-toggle value is kept so a failure can restore it. An unknown id makes the call a
        // no-op.
        val previousCharge = ready.charges.firstOrNull { it.billableItemId == billableItemId } ?: return

        // The optimistic value and the in-flight mark are applied before the request, so the
        // switch responds at once.
        _uiState.value = current.copy(
            billing = BillingSectionStatus.Ready(
                charges = ready.charges.map { charge ->
                    if (charge.billableItemId == billableItemId) charge.copy(isOn = on) else charge
                },
                togglingIds = ready.togglingIds + billableItemId,
                showPrices = ready.showPrices,
            ),
        )

        viewModelScope.launch {
            when (val result = billingRepository.toggleCharge(dealerId, postingId, current.vehicle.vin, billableItemId, on)) {
                is ApiResult.Success -> reconcileBilling(billableItemId, result.data.isOn)
                is ApiResult.NetworkError -> revertBilling(billableItemId, previousCharge.isOn, "Couldn't update billing")
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        // On failure the charge goes back to its pre-toggle value, not to the
                        // value that was requested.
                        revertBilling(billableItemId, previousCharge.isOn, billingErrorMessage(result.message))
                    }
                }
            }
        }
    }

    /**
     * Reflect a confirmed bill/unbill in the optimistic state: set that one
     * charge's on flag to [nowOn] and clear the row from the `togglingIds`
     * in-flight set.
     */
    private fun reconcileBilling(billableItemId: String, nowOn: Boolean) {
        // Nothing changes if the screen left Success or billing isn't Ready when the answer
        // arrives.
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = current.billing as? BillingSectionStatus.Ready ?: return
        val reconciled = ready.charges.map { charge ->
            if (charge.billableItemId == billableItemId) charge.copy(isOn = nowOn) else charge
        }
        _uiState.value = current.copy(
            billing = BillingSectionStatus.Ready(
                reconciled,
                ready.togglingIds - billableItemId,
                ready.showPrices,
            ),
        )
    }

    /** Revert a rejected bill/unbill: restore the row to [previousOn] and clear
     *  the in-flight marker, then tell the user why. */
    private fun revertBilling(billableItemId: String, previousOn: Boolean, message: String) {
        val current = _uiState.value as? VehicleDetailUiState.Success
        if (current != null) {
            val ready = current.billing as? BillingSectionStatus.Ready
            if (ready != null) {
                val reverted = ready.charges.map { charge ->
                    if (charge.billableItemId == billableItemId) charge.copy(isOn = previousOn) else charge
                }
                _uiState.value = current.copy(
                    billing = BillingSectionStatus.Ready(
                        reverted,
                        ready.togglingIds - billableItemId,
                        ready.showPrices,
                    ),
                )
            }
        }
        // The toast is shown even when the state could not be reverted.
        _toast.tryEmit(message)
    }

    /** Map a billing error code to the user-facing toast line. */
    private fun billingErrorMessage(code: String): String = when (code) {
        "visit_locked" -> "Today's billing is already approved"
        "item_not_applicable" -> "That service doesn't apply to this vehicle"
        "forbidden" -> "Not allowed to bill for this store"
        else -> "Couldn't update billing"
    }

    /** Reload the notes list for this posting. */
    fun loadNotes() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        _uiState.value = current.copy(notes = NotesUi.Loading)
        viewModelScope.launch {
            val result = notesRepository.listForPosting(postingId)
            val notesUi: NotesUi = when (result) {
                is ApiResult.Success ->
                    NotesUi.Ready(result.data)
                is ApiResult.NetworkError -> NotesUi.Error(ErrorKind.Network)
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        // Returning here skips the notes write, so the notes section stays Loading
                        // while sign-out is handled.
                        return@launch
                    }
                    NotesUi.Error(ErrorKind.Server)
                }
            }
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = it.copy(notes = notesUi)
            }
        }
    }

    /**
     * Optimistically flip the On-key-list toggle and send it to the server.
     * A rejected request is undone through [revertKey].
     */
    fun onToggleKeyList() {
        // A second tap while a request is pending is dropped. The flag is cleared only at the end
        // of the launched block, after every result branch, so the toggle is usable again once the
        // server answers.
        if (keyToggleInFlight) return
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // The pre-tap value is captured before the flip so a rejection restores what the user saw,
        // not the optimistic value.
        val previous = current.onKeyList
        val nowOn = !previous
        keyToggleInFlight = true
        _uiState.value = current.copy(onKeyList = nowOn)
        viewModelScope.launch {
            // A network error keeps the optimistic value and shows no toast, so the UI may differ
            // from the server until the next load.
            when (val result = if (nowOn) keyListRepository.add(postingId) else keyListRepository.remove(postingId)) {
                is ApiResult.Success -> Unit
                is ApiResult.NetworkError -> Unit // optimistic state stays
                is ApiResult.HttpError -> {
                    // When the session is gone, the optimistic flip is not reverted; the user is
                    // sent to sign-in instead. An auth error while a session still exists is
                    // treated like any other rejection.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _toast.tryEmit("Session expired. Sign in again.")
                        _signedOut.tryEmit(Unit)
                    } else {
                        revertKey(previous, "Couldn't update key-list. Try again.")
                    }
                }
            }
            keyToggleInFlight = false
        }
    }

    /** Restore the On-key-list flag to [previous] and show [message]. */
    private fun revertKey(previous: Boolean, message: String) {
        val current = _uiState.value as? VehicleDetailUiState.Success
        if (current != null) {
            _uiState.value = current.copy(onKeyList = previous)
        }
        _toast.tryEmit(message)
    }

    /**
     * Append this car to the on-device print queue, then tell the server.
     * Does nothing while the car is already queued.
     */
    fun addToPrintQueue() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // The local store is the duplicate check, so a second add is a no-op.
        if (printQueueStore.contains(postingId)) return // no-op while in queue
        printQueueStore.add(
            PrintQueueItem(
                postingId = postingId, vin = current.vehicle.vin,
                title = vehicleDisplayTitle(current.vehicle),
                addedAt = System.currentTimeMillis(),
                selectedDocIds = emptySet(),
                dealerId = current.vehicle.dealerId,
            ),
        )
        // Mark the add-ons as captured locally when the add-ons row shows a
        // capture exists; a failure here is ignored.
        if ((_addonsRow.value as? AddonsRowUi.Shown)?.captureExists == true) {
            // A failure to mark the capture must not stop the enqueue below, so it is swallowed.
            runCatching { printQueueStore.markAddendumCaptured(postingId) }
        }
        // Notify the server after the local write. On success, re-read the decode
        // and reload the add-ons; otherwise the car stays queued and a toast explains.
        viewModelScope.launch {
            // Failures never remove the local entry. The car stays queued and only the user is
            // told.
            when (val r = printQueueRepository.enqueue(postingId)) {
                is ApiResult.Success -> {
                    refreshDecode()
                    loadAddons()
                }
                is ApiResult.NetworkError ->
                    _toast.tryEmit("Added to print queue — documents will finish loading in the print queue")
                is ApiResult.HttpError -> when {
                    isAuthGone(r) && !authRepository.hasSession() ->
                        _signedOut.tryEmit(Unit)
                    else -> _toast.tryEmit("Added to print queue — documents will finish loading in the print queue")
                }
            }
        }
    }

    /**
     * Create a dealer add-on (an item, or a package of items) for the dealer
     * of the catalogue on the open add-on sheet. Returns [ApiResult.HttpError]
     * when add-ons aren't available on this device or no catalogue is open.
     */
    suspend fun createAddon(request: NewAddonRequest): ApiResult<String> {
        val repository = addendumRepository
            ?: return ApiResult.HttpError(0, "Add-ons are not available on this device.")
        // The dealer comes from the catalogue on the open sheet, not from the vehicle. Code 0
        // marks a local refusal rather than an HTTP status.
        val dealerId = (_addendumSheet.value as? AddendumSheetUi.Ready)?.catalogue?.dealerId
            ?: return ApiResult.HttpError(0, "Open a car's add-ons first.")
        return when (request.kind) {
            NewAddonKind.Item -> repository.createItem(dealerId, request.name, request.priceCents)
            NewAddonKind.Package -> repository.createPackage(
                dealerId, request.name, request.priceCents, request.itemIds, request.makeDefault,
            )
        }
    }

    /**
     * Reload the add-on catalogue for the dealer of the open add-on sheet.
     * Returns null when add-ons aren't available, no catalogue is open, or the
     * request fails.
     */
    suspend fun refreshAddonCatalogue(): AddonCatalogue? {
        val repository = addendumRepository ?: return null
        val dealerId = (_addendumSheet.value as? AddendumSheetUi.Ready)?.catalogue?.dealerId
            ?: return null
        // Any exception from the catalogue call becomes null, the same as the other unavailable
        // cases.
        return runCatching { repository.catalogue(dealerId) }.getOrNull()
    }

    /**
     * Surface the "Add-ons" button only for a **new** car whose store is known,
     * when add-on support is available; otherwise keep it hidden.
     */
    fun loadAddons() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val repo = addendumRepository
        val vehicle = current.vehicle
        val dealerId = vehicle.dealerId
        if (repo == null || dealerId == null || !isNewVehicle(vehicle)) {
            _addonsRow.value = AddonsRowUi.Hidden
            return
        }
        // The queue and previous row are read before launching, so the result reflects the state
        // at the time of the call.
        val queued = printQueueStore.items.value[postingId]
        // The queued print already carries an addendum document.
        val hubEmittedAddendum = queued?.documents?.any { it.docType == "addendum" } == true
        val knownCaptured = queued?.addendumCaptured == true
        val previous = _addonsRow.value as? AddonsRowUi.Shown
        viewModelScope.launch {
            // Each call swallows its own failure as null, so one failing fetch never cancels the
            // other and await never throws.
            val catalogueCall = async { runCatching { repo.catalogue(dealerId) }.getOrNull() }
            val capturedCall = async { runCatching { repo.captured(dealerId, postingId) }.getOrNull() }
            val catalogue = catalogueCall.await()
            val captured = capturedCall.await()
            val captureExists = knownCaptured || captured != null
            _addonsRow.value =
                if (catalogue == null || (hubEmittedAddendum && !captureExists)) {
                    AddonsRowUi.Hidden
                } else {
                    // A failed captured fetch yields null, so the last shown capture is kept
                    // rather than wiped.
                    AddonsRowUi.Shown(false, captured ?: previous?.captured, captureExists)
                }
        }
    }

    /** Keeps the row's captured state in step with a freshly fetched or saved capture. */
    private fun rememberAddonCapture(captured: CapturedAddendum?) {
        val shown = _addonsRow.value as? AddonsRowUi.Shown ?: return
        // captureExists only ever moves from false to true here. A null capture keeps the existing
        // one.
        _addonsRow.value = shown.copy(
            false,
            captured ?: shown.captured,
            captured != null || shown.captureExists,
        )
    }

    fun openAddons() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val title = vehicleDisplayTitle(current.vehicle)
        val repo = addendumRepository
        if (repo == null) {
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "Add-ons aren't available in this build. Tell Morgan which version you're on.",
            )
            return
        }
        val dealerId = current.vehicle.dealerId
        if (dealerId == null) {
            _addendumSheet.value = AddendumSheetUi.Unavailable(
                postingId,
                title,
                "This car's store isn't recorded, so we don't know whose add-on list to show.",
            )
            return
        }
        _addendumSheet.value = AddendumSheetUi.Loading(postingId, title)
        viewModelScope.launch {
            val catalogue = runCatching { repo.catalogue(dealerId) }.getOrNull()
            if (catalogue == null) {
                _addendumSheet.value = AddendumSheetUi.Unavailable(
                    postingId,
                    title,
                    "This store's add-on list hasn't reached this phone yet. Get a bar of signal and open this again.",
                )
                return@launch
            }
            val msrpCents = runCatching { repo.vehicleMsrpCents(dealerId, postingId) }.getOrNull()
            val existing = runCatching { repo.captured(dealerId, postingId) }.getOrNull()
            // Runs before the still-open check, so the row's captured state updates even when the
            // sheet has been closed.
            rememberAddonCapture(existing)
            // Only fill the sheet if it is still waiting for this car.
            val loading = _addendumSheet.value as? AddendumSheetUi.Loading
            // Covers both a dismissed sheet and a sheet reopened for a different car while the
            // fetches ran; either way the late result is dropped.
            val stillOpen = loading != null && loading.postingId == postingId
            if (!stillOpen) return@launch
            _addendumSheet.value = AddendumSheetUi.Ready(
                postingId,
                title,
                catalogue,
                msrpCents,
                existing,
                false,
                null,
                false,
            )
        }
    }

    fun dismissAddons() {
        _addendumSheet.value = AddendumSheetUi.Hidden
    }

    /** True while the sheet a save came from is still showing, not dismissed since. */
    private fun addendumSheetSaving() = (_addendumSheet.value as? AddendumSheetUi.Ready)?.saving == true

    fun saveAddons(postingId: Long, request: AddendumCaptureRequest) {
        val repo = addendumRepository ?: return
        val ready = _addendumSheet.value as? AddendumSheetUi.Ready ?: return
        // The saving flag blocks a second save while one is in flight.
        if (ready.postingId != postingId || ready.saving) return
        val dealerId = (_uiState.value as? VehicleDetailUiState.Success)?.vehicle?.dealerId ?: return
        _addendumSheet.value = ready.copy(saving = true, error = null)
        viewModelScope.launch { saveAddons(repo, dealerId, postingId, request, ready) }
    }

    /**
     * Save the captured add-ons, then close the sheet and confirm with the new asking price when
     * one is known.
     *
     * No signal leaves the sheet open with a retry note. A rejection leaves the row alone too and
     * shows the reason on the sheet.
     */
    private suspend fun saveAddons(
        repo: AddendumRepository,
        dealerId: Long,
        postingId: Long,
        request: AddendumCaptureRequest,
        ready: AddendumSheetUi.Ready,
    ) {
        // Nothing below runs unless the capture succeeded; both failure branches return early.
        when (val result =
            repo.capture(
                dealerId,
                postingId,
                request.packageId,
                request.extraItemIds,
                request.addedMarkupCents,
                request.msrpOverrideCents,
                request.serviceAgreement,
            )) {
            is ApiResult.Success -> Unit
            is ApiResult.NetworkError ->
                return run {
                    // Clearing saving lets the dealer retry from the same sheet, unless it was
                    // dismissed meanwhile.
                    if (addendumSheetSaving()) _addendumSheet.value =
                        ready.copy(
                            saving = false,
                            error =
                                "No signal — the add-ons weren't saved. Try again where you have a bar.",
                        )
                }
            // A rejection leaves the row alone; the dealer sees why the toggles didn't take.
            is ApiResult.HttpError ->
                return run { if (addendumSheetSaving()) _addendumSheet.value = ready.copy(saving = false, error = addendumSaveMessage(result.message)) }
        }

        // When a capture already existed, the stored documents are outdated and get forgotten.
        val hadExisting = ready.existing != null ||
            (_addonsRow.value as? AddonsRowUi.Shown)?.captureExists == true ||
            printQueueStore.items.value[postingId]?.addendumCaptured == true
        if (hadExisting) {
            // A failure here must not undo a save that already went through.
            runCatching { printQueueRepository.forgetDocuments(postingId) }
        }

        // Drop the old readout until the fresh capture is in, and mark that a capture now exists.
        (_addonsRow.value as? AddonsRowUi.Shown)?.let { row ->
            _addonsRow.value = row.copy(captured = null, captureExists = true)
        }

        // Best effort — the add-ons are already saved.
        runCatching { printQueueStore.markAddendumCaptured(postingId) }

        // A failed read gives null; the sheet still closes and the toast falls back to the plain
        // message.
        val captured = runCatching { repo.captured(dealerId, postingId) }.getOrNull()
        rememberAddonCapture(captured)
        _addendumSheet.value = AddendumSheetUi.Hidden
        // captured was cleared above, so a price shows only if rememberAddonCapture filled it in
        // again.
        val asking = (_addonsRow.value as? AddonsRowUi.Shown)?.captured?.finalPriceCents
        _toast.tryEmit(if (asking != null) "Add-ons saved — asking ${formatCents(asking)}" else "Add-ons saved")
    }

    private fun addendumSaveMessage(raw: String?): String = when {
        raw.isNullOrBlank() -> "The hub wouldn't save these add-ons. Try again."
        raw == "unauthenticated" -> "You're signed out. Sign in and try again."
        raw == "server_error" -> "The hub wouldn't save these add-ons. Try again."
        else -> raw
    }

    /**
     * A null condition counts as not new. " New " trims and lowercases to "new", so it matches.
     */
    private fun isNewVehicle(vehicle: Vehicle): Boolean =
        vehicle.condition?.trim()?.lowercase(Locale.ROOT) == "new"

    fun onSendNote(text: String) {
        val trimmed = text.trim()
        // A blank or whitespace-only note is ignored with no message.
        if (trimmed.isEmpty()) return
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val vehicle = current.vehicle
        val dealerId = vehicle.dealerId
        if (dealerId == null) {
            _toast.tryEmit("Couldn't post note")
            return
        }
        // If notes are not yet Ready, the post starts from an empty list. The true flag stays set
        // until success, clearSending, or sign-out.
        val ready = current.notes as? NotesUi.Ready ?: NotesUi.Ready(emptyList())
        setNotes(ready.copy(ready.list, true))
        viewModelScope.launch {
            when (val result = notesRepository.add(dealerId, postingId, trimmed)) {
                is ApiResult.Success -> {
                    // Prepend onto the latest list, in case notes changed while posting.
                    val latest = (_uiState.value as? VehicleDetailUiState.Success)?.notes
                    // Falls back to the list seen at send time when the current notes are not
                    // Ready.
                    val existing = (latest as? NotesUi.Ready)?.list ?: ready.list
                    setNotes(NotesUi.Ready(listOf(result.data) + existing, false))
                }
                is ApiResult.NetworkError -> {
                    clearSending()
                    _toast.tryEmit("Couldn't post note")
                }
                is ApiResult.HttpError -> {
                    // Sign-out is emitted only when isAuthGone holds and no session remains. That
                    // path leaves the sending flag set.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        clearSending()
                        _toast.tryEmit("Couldn't post note")
                    }
                }
            }
        }
    }

    fun onDeleteNote(id: String) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = cur.notes as? NotesUi.Ready ?: return
        // Capture the list before removal so a failed delete can put back exactly what was shown.
        val previous = ready.list
        // The note is removed from the UI before the request completes; a success needs no further
        // change.
        setNotes(ready.copy(list = previous.filterNot { it.id == id }))
        viewModelScope.launch {
            when (val r = notesRepository.deleteOwn(id)) {
                is ApiResult.Success -> Unit // optimistic removal already applied
                is ApiResult.NetworkError -> restoreNotes(previous, "Couldn't delete note")
                is ApiResult.HttpError -> {
                    // An auth failure with no session left signals sign-out instead of restoring;
                    // any other HTTP error rolls back the removal.
                    if (isAuthGone(r) && !authRepository.hasSession()) _signedOut.tryEmit(Unit)
                    else restoreNotes(previous, "Delete rejected")
                }
            }
        }
    }

    // ---- Notes -------------------------------------------------------------------------

    private fun setNotes(notes: NotesUi) {
        (_uiState.value as? VehicleDetailUiState.Success)?.let {
            // Does nothing unless the screen is in Success, so late results after a state change
            // are discarded.
            _uiState.value = it.copy(notes = notes)
        }
    }

    private fun clearSending() {
        val ready = (_uiState.value as? VehicleDetailUiState.Success)?.notes as? NotesUi.Ready ?: return
        setNotes(ready.copy(sending = false))
    }

    private fun restoreNotes(previous: List<VehicleNote>, message: String) {
        setNotes(NotesUi.Ready(list = previous, sending = false))
        _toast.tryEmit(message)
    }

    fun beginEditStockNumber() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Ignored while saving so the in-flight save's state isn't replaced by the editor.
        if (cur.stockNumberEdit is StockNumberEditUi.Saving) return
        _uiState.value = cur.copy(stockNumberEdit = StockNumberEditUi.Editing)
    }

    /** Dismiss the editor without saving. A no-op while a save is in flight. */
    fun cancelEditStockNumber() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        if (cur.stockNumberEdit is StockNumberEditUi.Saving) return
        _uiState.value = cur.copy(stockNumberEdit = StockNumberEditUi.Idle)
    }

    /**
     * Commit a stock number edit. The trimmed value must be 1–40 characters matching
     * [STOCK_NUMBER_CHARS]; anything else is rejected with an inline message rather than saved.
     */
    fun saveStockNumber(raw: String) {
        // Surrounding whitespace is not counted: "  AB-12 " is checked and saved as "AB-12".
        val trimmed = raw.trim()
        if (trimmed.isEmpty() || trimmed.length > 40 || !STOCK_NUMBER_CHARS.matches(trimmed)) {
            val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
            _uiState.value = cur.copy(
                stockNumberEdit = StockNumberEditUi.Error(
                    "Stock number must be 1-40 characters — letters, digits, spaces, and - _ # . only",
                ),
            )
            return
        }
        applyStockNumber(trimmed)
    }

    /** Clear the stock-number override. */
    fun resetStockNumber() = applyStockNumber(null)

    private fun loadSiriusXmActivated() {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        viewModelScope.launch {
            // Failures leave the current activation flag unchanged, with no message.
            when (val res = vehiclesRepository.loadSiriusXmActivated(cur.vehicle.dealerId, postingId)) {
                is ApiResult.Success -> (_uiState.value as? VehicleDetailUiState.Success)
                    ?.let { _uiState.value = it.copy(siriusXmActivated = res.data) }
                is ApiResult.NetworkError, is ApiResult.HttpError -> Unit
            }
        }
    }

    fun setSiriusXmActivated(activated: Boolean) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Only one save runs at a time, so a second toggle during a save is ignored rather than
        // racing it.
        if (cur.siriusXmSaving) return
        // The switch flips at once; the request result either confirms it or reverts it below.
        _uiState.value = cur.copy(siriusXmActivated = activated, siriusXmSaving = true)
        viewModelScope.launch {
            val res = vehiclesRepository.setSiriusXmActivated(cur.vehicle.dealerId, postingId, activated)
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = when (res) {
                    is ApiResult.Success -> {
                        if (activated) {
                            // An outcome is recorded only when activation succeeded; a successful
                            // deactivation records nothing.
                            vehiclesRepository.recordXmOutcome(postingId, cur.vehicle.dealerId, true)
                        }
                        it.copy(siriusXmSaving = false)
                    }
                    is ApiResult.NetworkError, is ApiResult.HttpError -> it.copy(siriusXmActivated = !activated, siriusXmSaving = false)
                }
            }
        }
    }

    fun recordXmOutcome(confirmed: Boolean) {
        val cur = _uiState.value as? VehicleDetailUiState.Success ?: return
        vehiclesRepository.recordXmOutcome(postingId, cur.vehicle.dealerId, confirmed)
    }

    /**
     * Set (or, with `null`, clear) this vehicle's mileage override. Clearing reloads the vehicle
     * so the feed's mileage shows again.
     */
    fun setMiles(miles: Int?) {
        if (_uiState.value !is VehicleDetailUiState.Success) return
        // Mileage must be 0…9,999,999; out-of-range input is rejected before any request.
        if (miles != null && (miles < 0 || miles > 9_999_999)) {
            _toast.tryEmit("That mileage doesn't look right")
            return
        }
        viewModelScope.launch {
            when (val r = vehiclesRepository.setVehicleMiles(postingId, miles)) {
                is ApiResult.Success -> {
                    // Clearing the override reloads the vehicle; a set value is patched into state
                    // without a reload.
                    if (miles == null) {
                        // Feed takes over again — reload to show its mileage.
                        load()
                        _toast.tryEmit("Using the feed's mileage")
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let {
                            _uiState.value = it.copy(vehicle = it.vehicle.copy(miles = miles))
                        }
                        _toast.tryEmit("Mileage updated")
                    }
                }
                is ApiResult.NetworkError -> _toast.tryEmit("Couldn't update mileage — check your connection")
                is ApiResult.HttpError -> {
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        _toast.tryEmit(r.message.ifBlank { "Couldn't update mileage" })
                    }
                }
            }
        }
    }

    private fun applyStockNumber(override: String?) {
        // This does nothing until the vehicle has loaded, because there is no state to mark as
        // saving.
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        _uiState.value = current.copy(stockNumberEdit = StockNumberEditUi.Saving)
        viewModelScope.launch {
            when (val result = vehiclesRepository.setStockNumber(postingId, override)) {
                is ApiResult.Success -> {
                    // The state is read again after the suspend, since it may have changed while
                    // the request was running. The new stock number is applied only if the screen
                    // still shows a loaded vehicle.
                    val now = _uiState.value as? VehicleDetailUiState.Success
                    if (now != null) {
                        _uiState.value = now.copy(
                            vehicle = now.vehicle.copy(stockNumber = result.data.stockNumber),
                            stockNumberEdit = StockNumberEditUi.Idle,
                        )
                    }
                    // Queued print documents still carry the old stock number.
                    if (printQueueStore.contains(postingId)) {
                        // The old documents are dropped first so the queue never shows them again.
                        // The refresh runs in a child coroutine so the toast does not wait for it.
                        printQueueRepository.forgetDocuments(postingId)
                        launch { printQueueRepository.refreshDocuments(postingId) }
                    }
                    _toast.tryEmit("Stock number updated")
                }

                is ApiResult.NetworkError -> {
                    val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
                    _uiState.value = now.copy(
                        stockNumberEdit = StockNumberEditUi.Error(
                            "Couldn't update stock number — check your connection",
                        ),
                    )
                }

                is ApiResult.HttpError -> {
                    // Sign-out is emitted only when the error is an auth error and the local
                    // session is also gone. Otherwise the user sees the inline error.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        return@launch
                    }
                    val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
                    _uiState.value = now.copy(
                        stockNumberEdit = StockNumberEditUi.Error(
                            message = stockNumberErrorMessage(result.message),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Map the server's error code to a readable line. The raw code is never shown to the user.
     */
    private fun stockNumberErrorMessage(code: String): String = when (code) {
        "vehicle_not_found" -> "This vehicle couldn't be found"
        "forbidden" -> "Not allowed to update this vehicle"
        "unauthenticated" -> "Not allowed to update this vehicle"
        "bad_request" -> "That stock number isn't valid"
        else -> "Couldn't update stock number"
    }

    /**
     * Re-send the car's photos to AutoClip in the background and report the outcome through [onResult].
     */
    fun resendToAutoclip(onResult: (String) -> Unit) {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // While a resend is in flight, further taps are ignored so the send is not started twice.
        if (current.resending) return
        val dealerId = current.vehicle.dealerId ?: run {
            onResult("This car has no dealership on it, so it cannot be resent.")
            return
        }
        _uiState.value = current.copy(resending = true)
        viewModelScope.launch {
            val message = when (val result = vehiclesRepository.resendToAutoclip(dealerId, postingId)) {
                is ApiResult.Success -> when (val outcome = result.data) {
                    is ResendOutcome.Sent -> buildString {
                        // For example, newCount 3 and deletedAtAutoclip 2 give "Resent: 3 photo(s)
                        // sent, 2 replaced at AutoClip."
                        append("Resent: ${outcome.newCount} photo(s) sent")
                        if (outcome.deletedAtAutoclip > 0) {
                            append(", ${outcome.deletedAtAutoclip} replaced at AutoClip.")
                        } else append(".")
                    }
                    ResendOutcome.StillRunning ->
                        "Ids cleared and the send is running. Check back shortly before trying again."
                    is ResendOutcome.Refused ->
                        "AutoClip refused the send (${outcome.reason}). Nothing was charged."
                }
                is ApiResult.NetworkError -> "Could not reach the hub. Nothing was changed."
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // This path returns before onResult, so no message is reported after
                        // sign-out.
                        _signedOut.tryEmit(Unit); return@launch
                    }
                    "Could not resend: ${result.message}"
                }
            }
            // The state is read again after the request, so the resending flag is cleared on the
            // current state rather than a stale copy.
            val now = _uiState.value as? VehicleDetailUiState.Success
            if (now != null) _uiState.value = now.copy(resending = false)
            onResult(message)
        }
    }

    /**
     * Load (or re-load) the decode section. A car with no VIN never shows the section at all; a failed
     * load shows an error state.
     */
    fun loadDecode() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val vin = current.vehicle.vin
        // A null or blank VIN hides the section without a request.
        if (vin.isNullOrBlank()) {
            _uiState.value = current.copy(decode = DecodeSectionUi.Hidden)
            return
        }
        // The SiriusXM flag is cleared while loading so a value from an earlier load is not shown.
        _uiState.value = current.copy(decode = DecodeSectionUi.Loading, hasSiriusxm = false)
        viewModelScope.launch {
            val status: DecodeSectionUi
            var sirius = false
            when (val result = vehiclesRepository.getDecodeChoices(postingId)) {
                is ApiResult.Success -> {
                    val d = result.data
                    sirius = d.has_siriusxm
                    val sel = d.current_selection
                    // A stored selection counts only if trim, exterior or interior is non-blank. A
                    // style id or name alone does not count.
                    val hasSel = listOf(sel?.trim, sel?.exterior, sel?.interior).any { !it.isNullOrBlank() }
                    val hasChoices = d.trim_choices.isNotEmpty() ||
                        d.exterior_color_choices.isNotEmpty() ||
                        d.interior_color_choices.isNotEmpty()
                    val selValues = DecodeSelectionValues(
                        styleVehicleId = sel?.styleVehicleId,
                        styleName = sel?.styleName,
                        trim = sel?.trim,
                        exterior = sel?.exterior,
                        interior = sel?.interior,
                    )
                    // Order matters. An undecoded car hides the section. A stored selection wins
                    // even when review is needed. With no review needed, choices are shown
                    // read-only with decoded defaults, and no choices means Complete. A car that
                    // needs review with choices opens straight into the editor.
                    status = when {
                        !d.decoded -> DecodeSectionUi.Hidden
                        hasSel -> DecodeSectionUi.Ready(
                            needsReview = d.needs_review,
                            trimChoices = d.trim_choices,
                            exteriorChoices = d.exterior_color_choices,
                            interiorChoices = d.interior_color_choices,
                            selection = selValues,
                            confirmed = true,
                            editing = false,
                            saving = false,
                            errorMessage = null,
                        )
                        !d.needs_review && hasChoices -> DecodeSectionUi.Ready(
                            needsReview = false,
                            trimChoices = d.trim_choices,
                            exteriorChoices = d.exterior_color_choices,
                            interiorChoices = d.interior_color_choices,
                            selection = selValues.orDecoded(d, current.vehicle),
                            confirmed = false,
                            editing = false,
                            saving = false,
                            errorMessage = null,
                        )
                        !d.needs_review -> DecodeSectionUi.Complete
                        hasChoices -> DecodeSectionUi.Ready(
                            needsReview = true,
                            trimChoices = d.trim_choices,
                            exteriorChoices = d.exterior_color_choices,
                            interiorChoices = d.interior_color_choices,
                            selection = selValues,
                            confirmed = false, editing = true, saving = false, errorMessage = null,
                        )
                        else -> DecodeSectionUi.Hidden
                    }
                }
                is ApiResult.NetworkError -> status = DecodeSectionUi.Error
                is ApiResult.HttpError -> {
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                        return@launch
                    }
                    status = DecodeSectionUi.Error
                }
            }
            // The result is dropped if the screen has left the loaded state in the meantime.
            val now = _uiState.value as? VehicleDetailUiState.Success ?: return@launch
            _uiState.value = now.copy(decode = status, hasSiriusxm = sirius)
            // Activation is fetched only after the decode reports SiriusXM.
            if (sirius) loadSiriusXmActivated()
        }
    }

    /**
     * Refresh the decode section from where it is: a no-op while an editor is open or a save is in
     * flight, otherwise a re-read.
     */
    fun refreshDecode() {
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        val decode = current.decode
        // A reload here would replace the open editor or the pending save with fresh server data.
        if (decode is DecodeSectionUi.Ready && (decode.editing || decode.saving)) return
        loadDecode()
    }

    // ————— Decode / trim & color —————

    /**
     * Fill in the fields that are still unset, from the vehicle itself or from
     * a decode list that offers exactly one choice.
     */
    private fun DecodeSelectionValues.orDecoded(
        d: DecodeChoices,
        vehicle: Vehicle,
    ): DecodeSelectionValues = copy(
        // The vehicle's own trim first, otherwise a lone non-blank decoded trim.
        trim = trim ?: vehicle.trimOrNull
            ?: d.trim_choices.singleOrNull()?.trim?.takeIf { it.isNotBlank() },
        // The vehicle's own non-blank exterior color first, otherwise the lone
        // exterior_color_choices option, otherwise leave the user to pick.
        exterior = exterior
            ?: vehicle.extColor?.trim()?.takeIf { it.isNotBlank() }
            ?: d.exterior_color_choices.singleOrNull(),
        interior = interior ?: d.interior_color_choices.singleOrNull(),
    )

    /**
     * Enter edit mode for the decode selection. No-op while a save is in flight.
     */
    fun beginEditDecode() {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        // Edit mode cannot be toggled while a save is in flight.
        if (ready.saving) return
        _uiState.value = state.copy(decode = ready.copy(editing = true))
    }

    fun cancelEditDecode() {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        if (ready.saving) return
        _uiState.value = state.copy(decode = ready.copy(editing = false, errorMessage = null))
    }

    /**
     * Save the chosen trim and colors for this vehicle and show the result in
     * the decode section.
     */
    fun saveDecodeSelection(
        trim: String?,
        styleVehicleId: String?,
        styleName: String?,
        exterior: String?,
        interior: String?,
    ) {
        val state = _uiState.value as? VehicleDetailUiState.Success ?: return
        val ready = state.decode as? DecodeSectionUi.Ready ?: return
        // Require at least one of trim/exterior/interior to be non-blank.
        val hasAnyField =
            !trim.isNullOrBlank() || !exterior.isNullOrBlank() || !interior.isNullOrBlank()
        // Values that are only whitespace count as empty here.
        if (!hasAnyField) {
            _uiState.value = state.copy(decode = ready.copy(errorMessage = "Pick a trim or a color first"))
            return
        }
        // saving is set before the launch so that begin/cancel edit are ignored until the request
        // finishes.
        _uiState.value = state.copy(decode = ready.copy(saving = true, errorMessage = null))
        viewModelScope.launch {
            // The result handlers re-read the state after the call, so a save whose screen is no
            // longer Success with a Ready decode section is dropped silently. On success the
            // selection is replaced by the server's returned values, not the arguments passed in.
            when (val r = vehiclesRepository.saveDecodeSelection(
                postingId = postingId,
                styleVehicleId = styleVehicleId,
                styleName = styleName,
                trim = trim,
                exteriorColor = exterior,
                interiorColor = interior,
            )) {
                is ApiResult.Success -> {
                    (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                        (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                            _uiState.value = s.copy(decode = rd.copy(
                                selection = DecodeSelectionValues(
                                    styleVehicleId = r.data.styleVehicleId,
                                    styleName = r.data.styleName,
                                    trim = r.data.trim,
                                    exterior = r.data.exterior,
                                    interior = r.data.interior,
                                ),
                                confirmed = true,
                                editing = false,
                                saving = false,
                                errorMessage = null,
                            ))
                        }
                    }
                    // The toast is emitted even when the state update above was skipped. There is
                    // no replay, so it is lost if nothing is collecting.
                    _toast.tryEmit("Trim & colors saved")
                }
                is ApiResult.NetworkError ->
                    (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                        (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                            _uiState.value = s.copy(decode = rd.copy(
                                saving = false,
                                errorMessage = "Couldn't save — check your connection",
                            ))
                        }
                    }
                is ApiResult.HttpError ->
                    if (isAuthGone(r) && !authRepository.hasSession()) {
                        // Sign-out is signalled only when the status is 401 or 403 and no session
                        // remains. A 401 or 403 while a session still exists falls through to the
                        // in-section error message.
                        _signedOut.tryEmit(Unit)
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let { s ->
                            (s.decode as? DecodeSectionUi.Ready)?.let { rd ->
                                _uiState.value = s.copy(decode = rd.copy(
                                    saving = false,
                                    errorMessage = decodeErrorMessage(r.message),
                                ))
                            }
                        }
                    }
            }
        }
    }

    /**
     * The code here is the error message string, not the HTTP status. "bad_request" reuses the
     * wording shown for an empty selection.
     */
    private fun decodeErrorMessage(code: String?): String = when (code) {
        "forbidden", "unauthorized", "unauthenticated" -> "Not allowed to update this vehicle"
        "bad_request" -> "Pick a trim or a color first"
        else -> "Couldn't save trim & colors"
    }

    /** True for an HTTP error with status 401 or 403. */
    private fun isAuthGone(result: ApiResult<*>): Boolean =
        result is ApiResult.HttpError && (result.code == 401 || result.code == 403)

    override fun onCleared() {
        // Both steps are best-effort; a failure in either is ignored.
        val dealerId = (_uiState.value as? VehicleDetailUiState.Success)?.vehicle?.dealerId
        // dealerId is null unless the state is Success at clear time. runCatching keeps one
        // failing step from stopping the next one or super.onCleared.
        runCatching {
            carSyncQueue.enqueueIfDirty(
                postingId = postingId,
                dealerId = dealerId,
            )
        }
        runCatching {
            printQueueRepository.prefetchOnLeave(postingId)
        }
        super.onCleared()
    }
}
