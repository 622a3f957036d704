/*
 * Draws a text label as a pill-shaped chip whose colors default to the Material theme. An optional
 * outline color adds a 1dp border.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TypeChip(
    text: String,
    modifier: Modifier = Modifier,
    container: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    content: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    outline: Color? = null,
) {
    // A 999dp radius is larger than half of any chip height, so both ends are drawn fully round.
    val shape = RoundedCornerShape(999.dp)
    val style = MaterialTheme.typography.labelLarge
    // Without an outline, the empty Modifier leaves the chain unchanged.
    val border = if (outline != null) Modifier.border(BorderStroke(1.dp, outline), shape) else Modifier
    // Padding is applied last, so the spacing sits inside the clipped, filled shape.
    Text(
        text = text,
        color = content,
        style = style,
        modifier = modifier
            .clip(shape)
            .then(border)
            .background(container, shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
