package com.pridaro.lothub.ui.photos

/** Remove one staged item by its media id. */
private fun VehiclePhotosViewModel.removeStagedMedia(mediaId: Long) =
    stagedStore.remove(postingId, mediaId)
