package com.pridaro.lothub.ui.photos

/** Load the staged record for this posting. */
private fun VehiclePhotosViewModel.loadStagedRecord() = stagedStore.get(postingId)
