/*
 * Effect result that calls the view model's releaseBinding when the effect is disposed.
 */
package com.pridaro.lothub.ui.camera

import androidx.compose.runtime.DisposableEffectResult

private class ViewModelReleaseDisposable(
    private val viewModel: CameraViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.releaseBinding()
    }
}
