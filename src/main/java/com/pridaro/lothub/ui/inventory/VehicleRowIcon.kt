/*
 * Draws a key icon for a vehicle row: filled and primary-tinted when onKey is true, otherwise
 * outlined and muted.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun VehicleRowIcon(onKey: Boolean) {
    val icon = if (onKey) Icons.Filled.VpnKey else Icons.Outlined.VpnKey
    val tint = if (onKey) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // With a null content description, accessibility services treat the icon as decorative and
    // skip it.
    Icon(icon, contentDescription = null, tint = tint)
}
