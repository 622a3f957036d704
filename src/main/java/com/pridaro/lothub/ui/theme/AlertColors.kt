/*
 * Groups an alert color with its foreground and container counterparts.
 */
package com.pridaro.lothub.ui.theme

import androidx.compose.ui.graphics.Color

data class AlertColors(
    val alert: Color,
    val onAlert: Color,
    val alertContainer: Color,
)
