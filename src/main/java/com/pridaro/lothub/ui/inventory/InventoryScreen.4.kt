/*
 * Wraps inventory content in a swipe-to-reveal row and declares design-time previews of the
 * inventory screen. KeySwipeRow layers two fixed-width action panels under its content and moves
 * the content with one Animatable horizontal offset. Drag deltas snap the offset within the reveal
 * range, releasing a drag animates it to one of three rest points, and tapping an action starts
 * animating it back to zero while calling the matching callback right away. Each preview wraps
 * InventoryScreen in LothubTheme and passes it a model built by a factory from a preview parameter
 * provider; some previews also set canManagePairs.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.LothubTheme
import com.pridaro.lothub.ui.theme.Spacing
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Composable that makes [content] swipe horizontally to reveal two actions:
 *  - swipe right reveals "Add to print queue" (anchored to the leading edge), and
 *  - swipe left reveals "Add key"/"Remove" (anchored to the trailing edge).
 * Swiping past halfway (or flinging) settles the row fully open; otherwise it
 * springs back to rest.
 */
@Composable
private fun KeySwipeRow(
    onKey: Boolean,
    onToggleKey: () -> Unit,
    onAddToPrintQueue: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Density is read from the composition so the dp reveal width can be turned into pixels, the
    // unit that the drag deltas and the offset use.
    val density = LocalDensity.current
    val revealWidth = 104.dp
    // All offset limits and targets are in pixels; for example, at a density of 2.0 the 104 dp
    // width becomes 208 px, so the offset stays within -208..208.
    val revealPx = with(density) { revealWidth.toPx() }
    // Offset in pixels, where positive means the content is shifted right to show the leading
    // panel and negative means shifted left to show the trailing panel; remember keeps the value,
    // and any animation in progress, across recompositions.
    val offset = remember { Animatable(0f) }
    // snapTo and animateTo are suspend functions, so the drag and click callbacks launch them in
    // this scope, which is tied to the composable's lifetime.
    val scope = rememberCoroutineScope()
    // When onKey is true the trailing action removes the key, so its label, icon and colors switch
    // to the error scheme; otherwise it shows the primary "Add key" styling.
    val addLabel = if (onKey) "Remove" else "Add key"
    val addIcon = if (onKey) Icons.Outlined.VpnKey else Icons.Filled.VpnKey
    val addContainer = if (onKey) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.primaryContainer
    }
    val addOnContainer = if (onKey) {
        MaterialTheme.colorScheme.onErrorContainer
    } else {
        MaterialTheme.colorScheme.onPrimaryContainer
    }
    // Each action panel fills the row's size and anchors a fixed-width action
    // Surface to one edge; the content drawn on top slides over them.
    Box(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Revealed when dragged right (offset > 0): leading-edge anchored.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The click launches the close animation and then calls onAddToPrintQueue at once, so
            // the callback runs while the row is still sliding shut.
            Surface(
                onClick = {
                    scope.launch { offset.animateTo(0f) }
                    onAddToPrintQueue()
                },
                modifier = Modifier
                    .width(revealWidth)
                    .fillMaxHeight()
                    .semantics { contentDescription = "Add to print queue" },
                color = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
            ) {
                // Visible label first and a decorative icon after it; the icon has no description
                // because the Surface's semantics already supply one.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    Text(
                        text = "Add to print queue",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Passing null keeps screen readers from announcing the icon on top of the
                    // Surface's own description.
                    Icon(Icons.Outlined.Print, contentDescription = null)
                }
            }
        }
        // Revealed when dragged left (offset < 0): trailing-edge anchored.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Same close-then-callback order as the leading panel: onToggleKey fires before the
            // close animation has finished.
            Surface(
                onClick = {
                    scope.launch { offset.animateTo(0f) }
                    onToggleKey()
                },
                modifier = Modifier
                    .width(revealWidth)
                    .fillMaxHeight()
                    .semantics {
                        // The spoken description is longer than the visible "Add key"/"Remove"
                        // label so that it names the key list, and it follows onKey in the same
                        // way.
                        contentDescription = if (onKey) {
                            "Remove from key list"
                        } else {
                            "Add to key list"
                        }
                    },
                color = addContainer,
                contentColor = addOnContainer,
            ) {
                // Icon stacked above its label and centred both ways inside the fixed-width panel.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Icon choice follows onKey: the outlined key for removal, the filled key for
                    // adding.
                    Icon(addIcon, contentDescription = null)
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        text = addLabel,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // The row content, translated by the swipe. Must come after the
        // revealed panels so it draws on top of them.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = rememberDraggableState { delta ->
                        scope.launch {
                            // Each drag delta launches a snap that adds the delta to the current
                            // value and clamps it to the reveal range; with revealPx 208, a value
                            // of 200 and a delta of 20 gives 220, which is clamped to 208, so the
                            // content never slides past the panel width.
                            offset.snapTo((offset.value + delta).coerceIn(-revealPx, revealPx))
                        }
                    },
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        val target = when {
                            // The left-open check is tested first, at half the width or a leftward
                            // fling faster than 800 px/s. With revealPx 208, an offset of -110
                            // opens left. An offset of 50 with a velocity of -900 also opens left,
                            // because the fling condition wins over position.
                            offset.value <= -revealPx / 2f || velocity < -800f -> -revealPx
                            // With revealPx 208, an offset of 110, or any offset that failed the
                            // first check combined with a velocity above 800, settles at 208.
                            // Anything else, such as an offset of 60 with a velocity of 100,
                            // springs back to 0.
                            offset.value >= revealPx / 2f || velocity > 800f -> revealPx
                            else -> 0f
                        }
                        scope.launch { offset.animateTo(target) }
                    },
                ),
        ) {
            // The caller's content is drawn inside the translated, draggable box, so it moves with
            // the offset and picks up the horizontal drags.
            content()
        }
    }
}

/**
 * InventoryPreviewParameters is used as a preview parameter provider, so the tooling renders this
 * preview once for each factory the provider yields; this preview shows the idle() model.
 */
@Preview(name = "Idle", showBackground = true)
@Composable
private fun InventoryScreenIdlePreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Same provider as the idle preview, here rendering the model returned by empty().
 */
@Preview(name = "Empty (owns nothing yet)", showBackground = true)
@Composable
private fun InventoryScreenEmptyPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.empty(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Renders the model from error() with the same provider and no-op navigation.
 */
@Preview(name = "Error", showBackground = true)
@Composable
private fun InventoryScreenErrorPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.error(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Renders the model from loading(); the navigation callback does nothing because previews are not
 * interactive.
 */
@Preview(name = "Loading", showBackground = true)
@Composable
private fun InventoryScreenLoadingPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.loading(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * These pair previews use a separate provider, InventoryPairsPreviewParameters, and set
 * canManagePairs to true; this one renders idle().
 */
@Preview(name = "Stepper+button: not owned yet", showBackground = true)
@Composable
private fun InventoryScreenPairsIdlePreview(
    @PreviewParameter(InventoryPairsPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
            canManagePairs = true,
        )
    }
}

/**
 * Same pairs provider and canManagePairs flag, rendering the model from pairing().
 */
@Preview(name = "Stepper+button: pairing", showBackground = true)
@Composable
private fun InventoryScreenPairsPairingPreview(
    @PreviewParameter(InventoryPairsPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.pairing(),
            onNavigateToLoadoutDetail = {},
            canManagePairs = true,
        )
    }
}

/**
 * Same pairs setup, rendering the model from paired().
 */
@Preview(name = "Stepper+button: paired", showBackground = true)
@Composable
private fun InventoryScreenPairsPairedPreview(
    @PreviewParameter(InventoryPairsPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.paired(),
            onNavigateToLoadoutDetail = {},
            canManagePairs = true,
        )
    }
}

/**
 * Same pairs setup, rendering the model from pairError().
 */
@Preview(name = "Stepper+button: pair error", showBackground = true)
@Composable
private fun InventoryScreenPairsErrorPreview(
    @PreviewParameter(InventoryPairsPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.pairError(),
            onNavigateToLoadoutDetail = {},
            canManagePairs = true,
        )
    }
}

/**
 * Uses the default provider with idle() at the default preview width and leaves canManagePairs
 * unset.
 */
@Preview(name = "Swipe reveal: phone recycled ListView", showBackground = true)
@Composable
private fun InventoryScreenSwipeReveal_phonePreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * widthDp = 1200 gives a wide canvas, so InventoryScreen is laid out at tablet width with the
 * idle() model.
 */
@Preview(name = "Swipe reveal: tablet adaptive LazyHorizontalGrid", showBackground = true, widthDp = 1200)
@Composable
private fun InventoryScreenSwipeReveal_tabletPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Renders idle() from the default provider at the default width, with canManagePairs unset.
 */
@Preview(name = "Swipe reveal: pair error banner (phone)", showBackground = true)
@Composable
private fun InventoryScreenSwipeRevealWithPairErrorPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Renders idle() from the default provider at the default preview width.
 */
@Preview(name = "Keys: phone recycled ListView", showBackground = true)
@Composable
private fun InventoryScreenKeysIdlePreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}

/**
 * Renders idle() at a width of 1200 dp, so InventoryScreen is shown at tablet width.
 */
@Preview(name = "Keys: tablet adaptive LazyHorizontalGrid", showBackground = true, widthDp = 1200)
@Composable
private fun InventoryScreenKeysIdleTabletPreview(
    @PreviewParameter(InventoryPreviewParameters::class) models: InventoryModelFactories,
) {
    LothubTheme {
        InventoryScreen(
            model = models.idle(),
            onNavigateToLoadoutDetail = {},
        )
    }
}
