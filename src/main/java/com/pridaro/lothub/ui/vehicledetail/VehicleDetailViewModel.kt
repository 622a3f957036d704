package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.capture.CaptureSessionStore
import com.pridaro.lothub.data.guides.ShootGuideRepository
import com.pridaro.lothub.data.model.KeyListRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.model.VehiclesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.staged.StagedPhotoStore
import com.pridaro.lothub.data.staged.StagedRecordRepository
import com.pridaro.lothub.data.sync.CarSyncQueue
import com.pridaro.lothub.data.sync.CarSyncStatus
import com.pridaro.lothub.data.sync.CarSyncStatusStore
import com.pridaro.lothub.data.video.VideoConfigRepository
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
    private val listingImagesSource: ExistingPhotosSource,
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

    /**
     * The vehicle and guide fetches start side by side, so the guide chooser may run before the
     * vehicle is loaded.
     */
    init {
        load()
        loadGuides()
        // Mirror this posting's print-queue items onto the vehicle state.
        viewModelScope.launch {
            printQueueStore.items.collect { items ->
                val onThisVehicle = items.values.filter { it.postingId == postingId }
                // Precedence is Printing, then Failed, then Queued. A posting with both a printing
                // and a failed item shows Printing.
                val next = when {
                    onThisVehicle.any { it.status == PrintStatus.Printing } -> {
                        VehiclePrintStatus.Printing(onThisVehicle.first { qp -> qp.status == PrintStatus.Printing })
                    }
                    onThisVehicle.any { qp -> qp.status == PrintStatus.Failed } -> {
                        // Failed shows the last failed item in the map's iteration order, while
                        // Printing and Queued show the first.
                        VehiclePrintStatus.Failed(onThisVehicle.last { qp -> qp.status == PrintStatus.Failed })
                    }
                    onThisVehicle.any { qp -> qp.status == PrintStatus.Queued } -> {
                        VehiclePrintStatus.Queued(onThisVehicle.first { qp -> qp.status == PrintStatus.Queued })
                    }
                    else -> VehiclePrintStatus.None
                }
                // Only Success carries a print status. An emission that arrives during Loading is
                // dropped and reapplied only on the store's next emission.
                _uiState.update { current ->
                    when (current) {
                        is VehicleDetailUiState.Success -> {
                            // Keeps the same instance when nothing changed.
                            if (current.printStatus == next) current else current.copy(printStatus = next)
                        }
                        else -> current
                    }
                }
            }
        }
        // Watch this posting's sync status; the first emission only records the starting value.
        viewModelScope.launch {
            var first = true
            var previousState: CarSyncStatus? = null
            // A posting missing from the map reads as null, which counts as not saving.
            carSyncStatusStore.statuses.collect { statuses ->
                val state = statuses[postingId]
                // A save that just finished may have changed the cover photo.
                if (!first && previousState is CarSyncStatus.Saving && state !is CarSyncStatus.Saving) {
                    // Runs once per change from Saving to any other status, including the posting
                    // leaving the map.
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
    val addendumSheet: StateFlow<AddendumSheetUi> = _addendumSheet.asStateFlow()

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
                            initialBodyStyle = data.setForVehicle(
                                currentVehicle?.make,
                                currentVehicle?.model,
                                currentVehicle?.body,
                            )?.bodyStyle ?: uiPrefs.lastPickedBodyStyle,
                            initialOptOut = uiPrefs.shootGuideOptOut,
                        )
                    }
                }
            } catch (e: Exception) {
                GuideChooserState.Error
            }
        }
    }

}
