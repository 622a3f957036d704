package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.ui.common.ErrorKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VehicleDetailViewModel(
    private val postingId: Long,
    private val vehiclesRepository: VehiclesRepository,
    private val authRepository: AuthRepository,
    private val keyListRepository: KeyListRepository,
    private val sessionIdentity: SessionIdentity,
    private val stagedRecordRepository: StagedRecordRepository,
    private val uiPrefs: UiPrefs,
    private val printQueueStore: PrintQueueStore,
) : ViewModel() {
    private var refreshNonce = 0

    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)
    private val _guideState = MutableStateFlow<GuideChooserState>(GuideChooserState.Hidden)
    /**
     * The one-slot buffer lets tryEmit hand the signal to a collector that has not resumed yet.
     * With no collector at all, the signal is dropped, since there is no replay.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun rememberBodyStyle(bodyStyle: String) {
        // Persist the last selection and reflect it in the visible pick.
        uiPrefs.lastPickedBodyStyle = bodyStyle
        // The preference is saved even when the chooser is not Ready. Only the visible state
        // update is skipped.
        _guideState.value = (_guideState.value as? GuideChooserState.Ready)
            ?.copy(bodyStyle = bodyStyle) ?: return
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
                        localUserId = sessionIdentity.userId,
                        stagedPhotos = staged,
                        stagedStatus = StagedRecordStatus.Loading,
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
        _uiState.value = current.copy(stagedStatus = StagedRecordStatus.Loading)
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
                    // local photos gives Held(3, saved = false).
                    val status = when {
                        // Hub is the authority when it knows the record — its
                        // count wins (it can differ from the local preview).
                        hubFiles != null && hubFiles > 0 ->
                            StagedRecordStatus.Held(hubFiles, saved = true, pending = pending)
                        // Hub doesn't know this yet: fall back to the local
                        // staged set, shown as not yet saved.
                        localCount > 0 -> StagedRecordStatus.Held(localCount, saved = false, pending = true)
                        else -> StagedRecordStatus.None
                    }
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        _uiState.value = it.copy(stagedStatus = status)
                    }
                }
                is ApiResult.NetworkError -> {
                    (_uiState.value as? VehicleDetailUiState.Success)?.let {
                        // The local count is kept so the error view can still show how many photos
                        // exist on the device.
                        _uiState.value = it.copy(stagedStatus = StagedRecordStatus.Error(localCount))
                    }
                }
                is ApiResult.HttpError -> {
                    // A 401/403 signs out only when the local session is gone;
                    // otherwise it stays a retryable error.
                    if ((r.code == 401 || r.code == 403) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        (_uiState.value as? VehicleDetailUiState.Success)?.let {
                            _uiState.value = it.copy(stagedStatus = StagedRecordStatus.Error(localCount))
                        }
                    }
                }
            }
        }
    }

}
