package com.pridaro.lothub.ui.photos

import android.app.Application
import android.net.Uri

import com.pridaro.lothub.data.media.ManualPhotoImporter

/**
 * Resolves the user-picked photos and splits them into fresh ones (not yet staged for
 * this vehicle) and ones already present, without attaching anything.
 */
internal suspend fun VehiclePhotosViewModel.prepareManualPhotos(
    application: Application,
    uris: List<Uri>,
): VehiclePhotosViewModel.Prep {
    val outcome = ManualPhotoImporter.resolve(application, uris)
    val alreadyStaged = stagedStore.stagedMediaIds(postingId)
    val fresh = ArrayList<Pair<Long, String>>(outcome.resolved.size)
    var alreadyAttached = 0
    // Skip photos already staged for this vehicle and duplicate picks within this batch,
    // collapsing on mediaId.
    val seen = HashSet<Long>()
    for (r in outcome.resolved) {
        // The staged check runs first, so staged ids never enter seen. Example: picks 5, 7, 7 with
        // 5 staged give fresh [7] and alreadyAttached 2.
        if (r.mediaId in alreadyStaged || !seen.add(r.mediaId)) {
            alreadyAttached++
        } else {
            fresh += r.mediaId to r.uri
        }
    }
    // Failed imports are passed through and counted in neither total.
    return VehiclePhotosViewModel.Prep(fresh = fresh, alreadyAttached = alreadyAttached, failedImports = outcome.failed)
}
