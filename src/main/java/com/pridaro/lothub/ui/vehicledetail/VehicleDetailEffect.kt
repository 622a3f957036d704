package com.pridaro.lothub.ui.vehicledetail

import android.content.Intent

/** One-shot effects of [VehicleDetailViewModel] that the host carries out. */
sealed interface VehicleDetailEffect {
    /** Start another app with [intent]. */
    data class LaunchAppIntent(val intent: Intent) : VehicleDetailEffect
}
