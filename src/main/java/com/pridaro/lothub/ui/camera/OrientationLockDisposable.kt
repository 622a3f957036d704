/*
 * Restores the activity's requested orientation on disposal. A null prev falls back to
 * unspecified, and a null activity makes this a no-op.
 */
package com.pridaro.lothub.ui.camera

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

private class OrientationLockDisposable(
    private val activity: Activity?,
    private val prev: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = prev ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
