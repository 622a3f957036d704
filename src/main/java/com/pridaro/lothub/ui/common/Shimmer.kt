/*
 * Builds loading placeholders for three list screens. Modifier.shimmer clips a node to a shape and
 * paints it with a gradient that an infinite animation moves sideways. Each skeleton lays out a
 * fixed number of cards with the same outer frame: surfaceContainer fill, 16 dp corners and
 * Spacing.md gaps. Their inner bars and thumbnails carry the shimmer.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/** Animated horizontal shimmer gradient applied to a shape-clipped background. */
@Composable
fun Modifier.shimmer(shape: Shape = RoundedCornerShape(12.dp)): Modifier {
    // The highlight equals the resting card fill used below, so the moving band reads as card
    // colour sweeping across the darker bars.
    val base = MaterialTheme.colorScheme.surfaceContainerHigh
    val highlight = MaterialTheme.colorScheme.surfaceContainer
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Runs from -2 to 2 over 1200 ms and then jumps back to -2 (Restart), so the band always
    // travels left to right; each shimmer call creates its own transition.
    val translate by transition.animateFloat(
        initialValue = -2f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Restart),
        label = "shimmerTranslate",
    )
    // Offsets are in pixels, so the band is 400 px wide at any density. At translate -2 it spans
    // -400..0, at 0 it spans 0..400, and at 2 it spans 400..800. Outside the band the default
    // clamp tile mode fills with base.
    val brush = Brush.linearGradient(
        colors = listOf(base, highlight, base),
        start = Offset(translate * 200f, 0f),
        end = Offset(translate * 200f + 400f, 0f),
    )
    // Clipping before the background keeps the gradient inside the rounded shape; the reverse
    // order would paint square corners.
    return clip(shape).background(brush)
}

@Composable
private fun ShimmerBox(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.surfaceContainerHigh) {
    Box(modifier.background(color))
}

/** Loading skeleton of four cards, each with a title bar and a pill. */
@Composable
fun StoresShimmer(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.lg)) {
        Spacer(Modifier.height(Spacing.md))
        // Each card holds a 60%-width title bar above a pill, with the card clipped before its
        // fill so the fill gets rounded corners.
        repeat(4) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    // Resting card fill (surfaceContainer).
                    .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(Spacing.lg),
            ) {
                Box(Modifier.fillMaxWidth(0.6f).height(20.dp).shimmer(RoundedCornerShape(6.dp)))
                Spacer(Modifier.height(Spacing.md))
                // The 999 dp radius is more than half of the 24 dp height, and the shape clamps
                // it, which gives fully round ends.
                Box(Modifier.width(96.dp).height(24.dp).shimmer(RoundedCornerShape(999.dp)))
            }
            Spacer(Modifier.height(Spacing.md))
        }
    }
}

/** Loading skeleton of six rows (thumbnail + three text lines). */
@Composable
fun KeyListShimmer(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.lg)) {
        Spacer(Modifier.height(Spacing.md))
        repeat(6) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    // Resting card fill (surfaceContainer).
                    .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(Spacing.md),
            ) {
                // The thumbnail is 96 by 72 dp. Beside it, the text column starts Spacing.xs below
                // the row's top edge and holds three bars of falling height.
                Box(Modifier.width(96.dp).height(72.dp).shimmer(RoundedCornerShape(12.dp)))
                Spacer(Modifier.width(Spacing.md))
                Column(modifier = Modifier.padding(top = Spacing.xs)) {
                    Box(Modifier.width(140.dp).height(26.dp).shimmer(RoundedCornerShape(6.dp)))
                    Spacer(Modifier.height(Spacing.sm))
                    Box(Modifier.width(160.dp).height(16.dp).shimmer(RoundedCornerShape(6.dp)))
                    Spacer(Modifier.height(Spacing.sm))
                    Box(Modifier.width(100.dp).height(14.dp).shimmer(RoundedCornerShape(6.dp)))
                }
            }
            // The spacer follows every card, including the last, so the list ends with Spacing.md
            // of space.
            Spacer(Modifier.height(Spacing.md))
        }
    }
}

/** Loading skeleton of eight rows (square thumbnail + two text lines). */
@Composable
fun InventoryShimmer(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.lg)) {
        Spacer(Modifier.height(Spacing.md))
        repeat(8) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    // Resting card fill (surfaceContainer).
                    .clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceContainer)
                    .padding(Spacing.md),
            ) {
                // Same frame as KeyListShimmer, but with a square 72 dp thumbnail and two bars.
                Box(Modifier.size(72.dp).shimmer(RoundedCornerShape(12.dp)))
                Spacer(Modifier.width(Spacing.md))
                Column(modifier = Modifier.padding(top = Spacing.xs)) {
                    Box(Modifier.width(160.dp).height(18.dp).shimmer(RoundedCornerShape(6.dp)))
                    Spacer(Modifier.height(Spacing.sm))
                    Box(Modifier.width(110.dp).height(14.dp).shimmer(RoundedCornerShape(6.dp)))
                }
            }
            Spacer(Modifier.height(Spacing.md))
        }
    }
}
