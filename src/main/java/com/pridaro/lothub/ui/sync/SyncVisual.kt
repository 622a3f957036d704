package com.pridaro.lothub.ui.sync

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Icon, description and tint for a sync-related row. */
internal data class SyncVisual(
    val icon: ImageVector,
    val description: String,
    val tint: Color,
)
