package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.addendum.AddendumRepository
import com.pridaro.lothub.data.addendum.AddonCatalogue
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.model.NotesRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.printqueue.PrintQueueItem
import com.pridaro.lothub.data.printqueue.PrintQueueRepository
import com.pridaro.lothub.data.printqueue.PrintQueueStore
import com.pridaro.lothub.ui.common.ErrorKind
import com.pridaro.lothub.ui.inventory.vehicleDisplayTitle
import com.pridaro.lothub.ui.printqueue.AddendumSheetUi
import com.pridaro.lothub.ui.printqueue.NewAddonKind
import com.pridaro.lothub.ui.printqueue.NewAddonRequest
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VehicleDetailViewModel(
    private val postingId: Long,
    private val repository: InventoryRepository,
    private val billingRepository: BillingRepository,
    private val notesRepository: NotesRepository,
    private val authRepository: AuthRepository,
    private val printQueueStore: PrintQueueStore,
    private val printQueueRepository: PrintQueueRepository,
    private val keepAwake: KeepAwakeGate,
    private val addendumRepository: AddendumRepository? = null,
) : ViewModel() {

    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)
    val uiState: StateFlow<VehicleDetailUiState> = _uiState.asStateFlow()

    /**
     * Without replay, an event emitted with no collector is lost. The one-slot buffer lets tryEmit
     * succeed from non-suspending code while a collector is busy.
     */
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    /**
     * Up to four toasts can wait for a slow collector. Beyond that, tryEmit returns false and the
     * message is dropped.
     */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    private val _addonsRow = MutableStateFlow<AddonsRowUi>(AddonsRowUi.Hidden)
    val addonsRow: StateFlow<AddonsRowUi> = _addonsRow.asStateFlow()

    private val _addendumSheet = MutableStateFlow<AddendumSheetUi>(AddendumSheetUi.Hidden)
    val addendumSheet: StateFlow<AddendumSheetUi> = _addendumSheet.asStateFlow()

    // In-flight guard so a double-tap on key-list can't send a second toggle
    // before the first one returns.
    private var keyToggleInFlight = false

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
            if (charge.billableItemId == billableItemId) charge.copy(isPremium = nowOn) else charge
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
                    if (charge.billableItemId == billableItemId) charge.copy(isPremium = previousOn) else charge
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
            when (val result = repository.setKeyList(postingId, nowOn)) {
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
                vehicleTitle = vehicleDisplayTitle(current.vehicle),
                addedAtEpochMs = System.currentTimeMillis(),
                offersSnapshot = emptyList(),
                selectedUnitIds = emptySet(),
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

}
