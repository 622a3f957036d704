/*
 * Provides full-area placeholders for screens with nothing to show. EmptyState lays out a centred
 * icon, a title, an optional subtitle and an optional button. ErrorState maps an ErrorKind to an
 * icon and wording, then reuses EmptyState with a Retry button wired to onRetry.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/** Why a load failed: no connection, or the hub answered with an error. */
enum class ErrorKind { Network, Server }

/** A full-area message for a failed load, with a Retry button. */
@Composable
fun ErrorState(kind: ErrorKind, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Destructuring the Triple picks the icon and both texts in one exhaustive when, so a new
    // ErrorKind will not compile until it has its own message.
    val (icon, title, subtitle) = when (kind) {
        ErrorKind.Network -> Triple(Icons.Filled.CloudOff, "No connection", "Check your connection and try again.")
        ErrorKind.Server -> Triple(Icons.Filled.ErrorOutline, "Something went wrong", "The hub couldn't answer. Please try again.")
    }
    EmptyState(icon = icon, title = title, subtitle = subtitle, modifier = modifier, actionLabel = "Retry", onAction = onRetry)
}

/** A centred icon, title and secondary text, with an optional action button. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The caller's modifier comes first, so its padding applies outside the xl padding;
    // fillMaxSize with centred spacing places the content in the middle of whatever space remains.
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.xl),
        verticalArrangement = Arrangement.spacedBy(Spacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative, with no content description; the title text carries the meaning
        // for screen readers.
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // The button appears only when both label and handler are given; either one alone shows
        // nothing.
        if (actionLabel != null && onAction != null) {
            Button(onClick = onAction) { Text(actionLabel) }
        }
    }
}
