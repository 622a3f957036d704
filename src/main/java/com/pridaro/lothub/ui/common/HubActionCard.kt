package com.pridaro.lothub.ui.common

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/**
 * A full-width tappable hub action card. The icon sits in the primary colour, the
 * label grows to fill the row, and an optional [badgeCount] renders a trailing
 * error-coloured count (preceded by a warning glyph when [alert]),
 * followed by a chevron.
 */
@Composable
fun HubActionCardEnabled(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badgeCount: Int? = null,
    alert: Boolean = false,
) {
    val shape = MaterialTheme.shapes.medium
    // One interaction source feeds both the Card and pressScale, so the scale reacts to the same
    // presses as the ripple; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // Null, zero and negative counts all hide the badge, so a count of 0 shows and speaks nothing
    // extra.
    val showBadge = badgeCount != null && badgeCount > 0
    // TalkBack would otherwise read the badge as a standalone number with no context, and the
    // card title without it. Folding the warning into one label makes the trailing count
    // self-describing.
    val cardContentDescription = when {
        !showBadge -> label
        // For a title of "Lots" and a count of 3, this reads "Lots, 3 have a problem".
        alert -> "$label, $badgeCount have a problem"
        else -> "$label, $badgeCount need attention"
    }
    Card(
        onClick = onClick,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .pressScale(interaction)
            .clearAndSetSemantics { contentDescription = cardContentDescription },
        interactionSource = interaction,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only; clearAndSetSemantics on the card replaces every child's semantics
            // anyway.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(Spacing.md))
            // weight(1f) takes the leftover width, keeping the badge and chevron at the trailing
            // edge even with a long title.
            Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
            // This repeats showBadge and must stay in step with it, or the spoken label and the
            // drawn badge disagree.
            if (badgeCount != null && badgeCount > 0) {
                // Flag *problems* with a warning glyph, not just a number; other counts
                // stay plain.
                if (alert) {
                    Icon(
                        Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(Spacing.xs))
                }
                TypeChip(
                    badgeCount.toString(),
                    container = MaterialTheme.colorScheme.errorContainer,
                    content = MaterialTheme.colorScheme.onErrorContainer,
                )
                Spacer(Modifier.width(Spacing.sm))
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
