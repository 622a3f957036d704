/*
 * Shows the fixed text "PB" centred on a primary-container box; the caller sets size and shape
 * through the modifier.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun PbMonogram(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium,
) {
    // The background comes after the caller's modifier, so a clip set there bounds the fill; the
    // text uses the matching onPrimaryContainer colour.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "PB",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = textStyle,
        )
    }
}
