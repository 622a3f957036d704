package com.pridaro.lothub.ui.review

import android.app.Application
import android.net.Uri

import com.pridaro.lothub.data.media.ManualPhotoImporter

/**
 * Prep for [SessionReviewViewModel.addManualPhotos]. Resolves the raw picked
 * URIs through the shared [ManualPhotoImporter], drops ids already staged for
 * this posting, dedups the batch, and reports how many were already added
 * along with the importer's failures.
 */
internal suspend fun addManualPhotosPrep(
    vm: SessionReviewViewModel,
    context: Application,
    uris: List<Uri>,
): SessionReviewViewModel.ManualPrep {
    val outcome = ManualPhotoImporter.resolve(context, uris)

    // Ids already staged for this posting, or repeated within the batch,
    // count as already added instead of being attached again.
    val claimed = vm.stagedStore.stagedMediaIds(vm.postingId)
    val seen = HashSet<Long>()
    val fresh = ArrayList<Pair<Long, String>>(outcome.resolved.size)
    var alreadyAdded = 0
    for (r in outcome.resolved) {
        // A short-circuit skips seen.add for claimed ids. Example: batch ids [5, 5, 7] with 7
        // staged gives fresh [5] and alreadyAdded 2.
        if (r.mediaId in claimed || !seen.add(r.mediaId)) {
            alreadyAdded++
        } else {
            fresh += r.mediaId to r.uri
        }
    }
    // Importer failures pass through unchanged. They are not counted in alreadyAdded.
    return SessionReviewViewModel.ManualPrep(fresh, alreadyAdded, outcome.failed)
}
