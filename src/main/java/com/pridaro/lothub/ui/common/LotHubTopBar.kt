/*
 * Holds two shared building blocks for screens: a Material 3 top app bar and a press-feedback
 * modifier. The bar shows the title on one line, cut with an ellipsis, and draws the back button
 * only when a callback is passed. pressScale follows an interaction source that the caller also
 * hands to the clickable element, so it reacts to that element's presses.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow

/** The app's top bar: a title, a back arrow when [onBack] is given, and trailing [actions]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LotHubTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
            }
        },
        actions = actions,
    )
}

/** Shrinks the element slightly while [interactionSource] is pressed. */
fun Modifier.pressScale(interactionSource: MutableInteractionSource): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    // Animates between full size and 97% whenever the pressed flag flips; graphicsLayer scales
    // only the drawn layer, so layout size and neighbours stay put.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "pressScale")
    graphicsLayer { scaleX = scale; scaleY = scale }
}
