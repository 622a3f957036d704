package com.pridaro.lothub.ui.camera

/**
 * A viewfinder mode label and whether that mode is available on this device.
 */
data class ModeAvailability(
    val label: String,
    val available: Boolean,
)
