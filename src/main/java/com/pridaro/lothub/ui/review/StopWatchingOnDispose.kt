package com.pridaro.lothub.ui.review

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect so leaving composition calls stopWatching on the view model.
 */
private class StopWatchingOnDispose(
    private val viewModel: SessionReviewViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopWatching()
    }
}
