package com.pridaro.lothub.ui.photos

import com.pridaro.lothub.data.photos.SendArrangementEntry

/**
 * Persists the send arrangement for this vehicle together with the queue's current
 * [localSignature] and the existing image ids this edit removes ([deletedImageIds]).
 */
internal suspend fun VehiclePhotosViewModel.storeSendArrangement(
    arrangement: List<SendArrangementEntry>,
    localSignature: String,
    deletedImageIds: List<String>,
) {
    // Arrangement, signature and deleted ids are written together in one call under postingId.
    arrangementStore.put(postingId, arrangement, localSignature, deletedImageIds)
}
