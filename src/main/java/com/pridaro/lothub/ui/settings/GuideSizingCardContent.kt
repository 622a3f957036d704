/*
 * Renders the sizing card for one guide image: a title from the step label or a fallback text, a
 * preview of the bitmap placed by the shared shot state, and, when there are several images,
 * buttons that step through them. The card only reads scale, position and rotation. stepIndex is
 * the one state it writes, and the caller owns every MutableState.
 */
package com.pridaro.lothub.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight

import com.pridaro.lothub.data.guides.ShootGuideStep
import com.pridaro.lothub.ui.theme.Spacing

@Composable
internal fun ColumnScope.GuideSizingCardContent(
    step: ShootGuideStep?,
    bitmap: ImageBitmap,
    artSteps: List<ShootGuideStep>,
    shotScale: MutableState<Float?>,
    draft: MutableState<Float>,
    shotX: MutableState<Float>,
    shotY: MutableState<Float>,
    shotRot: MutableState<Float>,
    stepIndex: MutableState<Int>,
) {
    Column(
        modifier = Modifier.padding(Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = step?.label ?: "No uploaded artwork in this guide",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )

        // The saved scale wins; while shotScale is null, the preview follows the draft value
        // instead.
        GuidePreview(
            bitmap = bitmap,
            scale = shotScale.value ?: draft.value,
            centerX = shotX.value,
            centerY = shotY.value,
            rotationDeg = shotRot.value,
            color = MaterialTheme.colorScheme.primary,
        )

        // With zero or one image the row is skipped, so neither click handler can take a modulo by
        // a size of zero.
        if (artSteps.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(
                    onClick = {
                        stepIndex.value = (stepIndex.value - 1 + artSteps.size) % artSteps.size
                    },
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = "Previous image",
                    )
                }
                OutlinedButton(
                    onClick = {
                        stepIndex.value = (stepIndex.value + 1) % artSteps.size
                    },
                ) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next image")
                }
                Text(
                    text = "${stepIndex.value + 1} / ${artSteps.size}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
