/*
 * Maps sensor orientation degrees to a Surface rotation and hands it to the view model, ignoring
 * unknown readings.
 */
package com.pridaro.lothub.ui.camera

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface

internal class CameraOrientationListener(
    context: Context,
    private val viewModel: CameraViewModel,
) : OrientationEventListener(context) {
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // The bands are centred on quadrants. For example, 100 falls in 45..134 and gives
        // ROTATION_270, while 320 and 30 both fall to ROTATION_0.
        val rotation =
            when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
        viewModel.setTargetRotation(rotation)
    }
}
