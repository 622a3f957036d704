/*
 * Closed set of four review states, so a when over them needs no else branch; only Success carries
 * photos.
 */
package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.photos.PhotoPlacement

sealed interface SessionReviewUiState {
    data object Empty : SessionReviewUiState
    data object Loading : SessionReviewUiState
    data class Success(
        val photos: List<ReviewPhoto>,
        val attaching: Boolean = false,
        val existingCount: Int? = null,
        val placement: PhotoPlacement = PhotoPlacement.FIRST,
    ) : SessionReviewUiState {
        val selectedCount: Int get() = photos.count { it.selected }
        /**
         * A null existingCount is treated as zero, so null or 0 gives false and 3 gives true.
         */
        val canChoosePlacement: Boolean get() = (existingCount ?: 0) > 0
    }
    data class Error(val permissionDenied: Boolean) : SessionReviewUiState
}
