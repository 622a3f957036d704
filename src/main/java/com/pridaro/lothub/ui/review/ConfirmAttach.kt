package com.pridaro.lothub.ui.review

import com.pridaro.lothub.data.photos.PhotoPlacement

/**
 * Store write for [SessionReviewViewModel.confirm]: stages the chosen photos
 * as `(mediaId, uri)` pairs for this posting in the shared [StagedPhotoStore],
 * with the placement's stored target. Returns the store's result.
 */
internal fun confirmAttach(
    vm: SessionReviewViewModel,
    chosen: List<ReviewPhoto>,
    placement: PhotoPlacement,
): Boolean = vm.stagedStore.attach(
    posting = vm.postingId,
    dealer = vm.dealerId,
    timestamp = System.currentTimeMillis(),
    items = chosen.map { it.mediaId to it.uri },
    target = placement.stored,
)
