package com.pridaro.lothub.ui.addvehicle

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the lifecycle observer when the effect leaves the composition.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this the observer keeps receiving events after the composable has left.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
