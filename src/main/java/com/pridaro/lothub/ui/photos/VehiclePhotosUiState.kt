package com.pridaro.lothub.ui.photos

import com.pridaro.lothub.data.photos.PhotoOrigin
import com.pridaro.lothub.data.photos.PhotoPlacement
import com.pridaro.lothub.data.photos.VehiclePhoto

sealed interface VehiclePhotosUiState {
    data object Loading : VehiclePhotosUiState

    data class Success(
        val photos: List<VehiclePhoto>,
        /** A photo operation is in progress. */
        val saving: Boolean = false,
        /** The vehicle's existing photos could not be read. */
        val existingUnavailable: Boolean = false,
        /** State of the send step. */
        val sendState: SendUiState = SendUiState.Idle,
        /** How many existing photos the vehicle had when this state was loaded. */
        val loadedExistingCount: Int = 0,
        /** Whether the existing photo set is known. */
        val existingKnown: Boolean = true,
        /** The keys of the existing photos when this state was loaded. */
        val loadedExistingKeys: List<String> = emptyList(),
        /** Keys of photos the user marked for removal; they are left out of [keptPhotos]. */
        val markedForRemoval: Set<String> = emptySet(),
        val placement: PhotoPlacement = PhotoPlacement.FIRST,
    ) : VehiclePhotosUiState {
        /**
         * Marked photos stay in photos; every count below comes from this filtered list, so
         * marking a photo lowers them.
         */
        val keptPhotos: List<VehiclePhoto> get() = photos.filter { it.key !in markedForRemoval }
        val newCount: Int get() = keptPhotos.count { it.origin == PhotoOrigin.NEW }
        val existingCount: Int get() = keptPhotos.count { it.origin == PhotoOrigin.EXISTING }
        val totalCount: Int get() = keptPhotos.size
        /**
         * Existing photos dropped since load: 5 loaded with 3 kept gives 2. The clamp keeps extra
         * existing photos from giving a negative count.
         */
        val removedExistingCount: Int get() = (loadedExistingCount - existingCount).coerceAtLeast(0)

        /** Whether a kept existing photo is not safely keepable. */
        val hasUnkeepableExisting: Boolean get() =
            keptPhotos.any { it.origin == PhotoOrigin.EXISTING && !it.safelyKeepable }
    }

    data object Empty : VehiclePhotosUiState

    data object Error : VehiclePhotosUiState
}
