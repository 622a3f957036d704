/*
 * Drives the vehicle detail screen from one state flow. Each loader below reads the current state
 * and does nothing unless it is already Success, so they must run after the vehicle itself has
 * loaded. Photos, video and billing each launch one coroutine and write their result into
 * whichever Success state is current when the call returns, not the snapshot taken at the start,
 * so fields set meanwhile by another loader are kept. Billing also records whether the session is
 * a dealer admin. An HTTP error on a billing call either emits on the signed-out flow or marks the
 * section failed.
 */
package com.pridaro.lothub.ui.vehicledetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.billing.BillingRepository
import com.pridaro.lothub.data.inventory.InventoryRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.photos.ExistingPhotosSource
import com.pridaro.lothub.data.photos.ListingPhotos
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.data.video.VideoConfigRepository
import com.pridaro.lothub.ui.navigation.AppDestination
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class VehicleDetailViewModel @Inject constructor(
    private val repository: InventoryRepository,
    private val billingRepository: BillingRepository,
    private val videoConfigRepository: VideoConfigRepository,
    private val listingImagesSource: ExistingPhotosSource,
    private val sessionIdentity: SessionIdentity,
    val authRepository: AuthRepository,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Starts as Loading, and every section loader below returns early until something replaces
     * this with Success.
     */
    private val _uiState = MutableStateFlow<VehicleDetailUiState>(VehicleDetailUiState.Loading)

    /**
     * Read once at construction. A missing argument makes error() throw IllegalStateException, so
     * the ViewModel cannot be built without it.
     */
    val postingId: Long = savedStateHandle.get<Long>(AppDestination.PostingIdArg)
        ?: error("postingId nav argument is required for VehicleDetail route")

    // One-shot signal that the session has ended; only ever emitted with `tryEmit`.
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Loads the listing photos for this posting and maps the result to the photo section's
     * status: [ListingPhotos.Disabled] hides the section, [ListingPhotos.Empty] shows the
     * empty state and [ListingPhotos.Unavailable] shows an error.
     */
    fun loadListingPhotos() {
        // Before the vehicle has loaded there is no Success state to hold a photo section, so the
        // call is dropped rather than queued.
        val current = _uiState.value as? VehicleDetailUiState.Success ?: return
        // Loading is shown at once, before the coroutine suspends.
        _uiState.value = current.copy(
            listingPhotosStatus = ListingPhotosStatus.Loading,
        )
        viewModelScope.launch {
            val newStatus = when (val result = listingImagesSource.listingPhotos(postingId)) {
                is ListingPhotos.Available -> {
                    // The first photo's thumbnail becomes the preview path, while photoCount still
                    // counts every photo. For example, three photos give photoCount 3 whatever the
                    // first one's thumbnail is.
                    val firstPath = result.photos.firstOrNull()?.thumbnailUrl.orEmpty()
                    ListingPhotosStatus.Ready(
                        firstPhotoPath = firstPath,
                        photoCount = result.photos.size,
                    )
                }
                ListingPhotos.Disabled -> ListingPhotosStatus.Hidden
                ListingPhotos.Empty -> ListingPhotosStatus.Empty
                ListingPhotos.Unavailable -> ListingPhotosStatus.Error
            }
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                // Re-reads the state after the suspending call so that a billing or video update
                // made meanwhile survives. If the state is no longer Success, the result is
                // discarded.
                _uiState.value = it.copy(
                    listingPhotosStatus = newStatus,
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
        // Without a dealer id there is nothing to look up, so videoEnabled keeps its current
        // value.
        val dealerId = current.vehicle.dealerId ?: return

        viewModelScope.launch {
            val eligible = videoConfigRepository.isEnabled(dealerId)
            // Only a true result changes state. False never clears an entry that is already on,
            // and the write is skipped when the flag is already set.
            if (eligible) {
                (_uiState.value as? VehicleDetailUiState.Success)?.let {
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

        // Set before the coroutine, so the section shows Loading while the admin check and the
        // charge list run.
        _uiState.value = current.copy(
            billing = BillingSectionStatus.Loading,
        )

        viewModelScope.launch {
            // The admin flag is fetched first and stored right away. The same value later decides
            // showPrices, so both agree for this load.
            val dealerAdmin = sessionIdentity.isAdmin()
            (_uiState.value as? VehicleDetailUiState.Success)?.let {
                _uiState.value = it.copy(
                    isDealerAdmin = dealerAdmin,
                )
            }

            // The dealer id and VIN come from the snapshot taken when loadBilling was called, not
            // from the state current when the request is sent.
            when (val result = billingRepository.listAvailableCharges(dealerId, postingId, current.vehicle.vin)) {
                is ApiResult.Success -> {
                    // Prices are shown only to dealer admins.
                    val newStatus = if (result.data.isEmpty()) {
                        // An empty success list is not a failure: it shows Empty, not Error.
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
                    // Sign-out is signalled only when isAuthGone holds for the result and
                    // hasSession is false. Any other HTTP error shows the billing Error.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        // The flow has no replay, so with no collector this emission is lost. In
                        // this branch the billing section stays Loading.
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

        // A second toggle for an id already in togglingIds is dropped, not queued. Toggles of
        // other ids still proceed.
        if (ready.togglingIds.contains(billableItemId)) return

        // Keeps the pre-toggle charge so a failure can restore its old isOn. An id with no
        // matching charge changes nothing.
        val previousCharge = ready.charges.firstOrNull { it.billableItemId == billableItemId } ?: return

        // The whole Ready is rebuilt: the chosen charge gets the requested isOn, the id joins
        // togglingIds and showPrices carries over. For example, togglingIds {a} plus a toggle of b
        // gives {a, b}.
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
            // The request sends the requested value, and on success the server's returned isOn,
            // not the requested one, is passed to reconcileBilling.
            when (val result = billingRepository.toggleCharge(dealerId, postingId, current.vehicle.vin, billableItemId, on)) {
                is ApiResult.Success -> reconcileBilling(billableItemId, result.data.isOn)
                is ApiResult.NetworkError -> revertBilling(billableItemId, previousCharge.isOn, "Couldn't update billing")
                is ApiResult.HttpError -> {
                    // Same sign-out rule as in loadBilling. When it signals sign-out, the
                    // optimistic isOn and the togglingIds entry are left as they are.
                    if (isAuthGone(result) && !authRepository.hasSession()) {
                        _signedOut.tryEmit(Unit)
                    } else {
                        // An HTTP failure's message goes through billingErrorMessage, while a
                        // network failure uses a fixed text.
                        revertBilling(billableItemId, previousCharge.isOn, billingErrorMessage(result.message))
                    }
                }
            }
        }
    }
}
