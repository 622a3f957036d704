package com.pridaro.lothub.ui.vehicledetail

import com.pridaro.lothub.data.model.Vehicle
import com.pridaro.lothub.data.staged.StagedPhoto
import com.pridaro.lothub.ui.common.ErrorKind

/**
 * Screen states are mutually exclusive, so a `when` over them must handle all four; only Success
 * carries per-section data.
 */
sealed interface VehicleDetailUiState {
    data object Loading : VehicleDetailUiState
    data class Error(val kind: ErrorKind) : VehicleDetailUiState
    /**
     * Kept apart from Error so a missing vehicle can be shown differently from a failed load.
     */
    data object NotFound : VehicleDetailUiState
    /**
     * Every field but the vehicle has a default, so a fresh Success shows each section loading or
     * hidden until filled. Data-class equality includes refreshNonce, so a bumped copy never
     * equals the prior state even when all other fields match.
     */
    data class Success(
        val vehicle: Vehicle,
        /** Vehicle is marked on the key list. */
        val onKeyList: Boolean = false,
        /** Notes section state; starts as a loading row. */
        val notes: NotesUi = NotesUi.Loading,
        /** Who is signed in. Null until known. */
        val meId: String? = null,
        /** Driver-staged photos for this vehicle. */
        val stagedPhotos: List<StagedPhoto> = emptyList(),
        /** Hub stage of this stock#'s record (intake panel). */
        val hubStatus: StagedRecordStatus = StagedRecordStatus.Loading,
        /** Upload state of this vehicle's staged listing photos. */
        val listingStatus: ListingPhotosStatus = ListingPhotosStatus.Hidden,
        /** Billing-queue row for this vehicle. Hidden = no queue row (hide
         *  the section). */
        val billing: BillingSectionStatus = BillingSectionStatus.Hidden,
        /** This stock is in print-queue mode. */
        val inPrintQueue: Boolean = false,
        /** Stock-number correction state. */
        val stockNumberEdit: StockNumberEditUi = StockNumberEditUi.Idle,
        /** Decode section state (intake panel). */
        val decode: DecodeSectionUi = DecodeSectionUi.Loading,
        /** Decoded window sticker lists a Sirius XM package. */
        val hasSiriusxm: Boolean = false,
        /** Hub activation record has saved electronic activation. */
        val siriusXmActivated: Boolean = false,
        /** A SiriusXM activation save is in flight. */
        val siriusXmSaving: Boolean = false,
        /** Signed-in user is admin. */
        val isAdmin: Boolean = false,
        /** A resend is in flight. */
        val resending: Boolean = false,
        /** Whether video surfaces are enabled. */
        val videoEnabled: Boolean = false,
        /** Bumped to trigger a refresh of the screen's data. */
        val refreshNonce: Int = 0,
    ) : VehicleDetailUiState
}
