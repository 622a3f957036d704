package com.pridaro.lothub.ui.review

/**
 * State write for [SessionReviewViewModel.addManualPhotos]: attaches the fresh
 * `(mediaId, uri)` pairs the prep resolved to this posting via the shared
 * [StagedPhotoStore], leaving the placement target at the store's default.
 * Returns the store's result.
 */
internal fun addManualPhotosAttach(
    vm: SessionReviewViewModel,
    prep: SessionReviewViewModel.ManualPrep,
): Boolean =
    vm.stagedStore.attach(
        posting = vm.postingId,
        dealer = vm.dealerId,
        timestamp = System.currentTimeMillis(),
        items = prep.fresh,
    )
