package com.pridaro.lothub.ui.camera

/**
 * A single preset in the viewfinder zoom-strip: the zoom [ratio] and its display [label].
 */
data class ZoomStop(val ratio: Float, val label: String)
