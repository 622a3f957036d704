/*
 * Effect result that stops orientation callbacks by disabling the listener when the effect is
 * disposed.
 */
package com.pridaro.lothub.ui.camera

import androidx.compose.runtime.DisposableEffectResult

private class OrientationListenerDisposable(
    private val listener: CameraOrientationListener,
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
