package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After an 800 ms pause, eases the row back to 0 over 180 ms. Another animateTo on the same
 * offsetX cancels this one.
 */
private fun CoroutineScope.keySwipeRowSettle(offsetX: Animatable<Float, AnimationVector1D>) {
    launch {
        delay(800)
        offsetX.animateTo(0f, tween(180))
    }
}

/**
 * Same timing as keySwipeRowSettle: 800 ms pause, then 180 ms back to 0.
 */
private fun CoroutineScope.keySwipeRowToggleSettle(offsetX: Animatable<Float, AnimationVector1D>) {
    launch {
        delay(800)
        offsetX.animateTo(0f, tween(180))
    }
}

/**
 * Starts a separate coroutine, so this returns at once. revealPx must not be negative, or the
 * range is empty and coerceIn throws. Example: value 30, delta 50, revealPx 60 gives 60.
 */
private fun CoroutineScope.keySwipeRowDragSettle(offsetX: Animatable<Float, AnimationVector1D>, delta: Float, revealPx: Float) {
    launch {
        // Clamp the offset to the reveal width on either side
        offsetX.animateTo(
            targetValue = (offsetX.value + delta).coerceIn(-revealPx..revealPx)
        )
    }
}

@Composable
private fun QuickNoteHintBanner(onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.xs)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .padding(start = Spacing.md, top = Spacing.xs, end = Spacing.xs, bottom = Spacing.xs)
            // Announced politely by screen readers
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight gives the text the leftover width, which keeps the close button at the end.
        Text(
            text = "Tip: press & hold a vehicle to add a quick note",
            modifier = Modifier
                .weight(1f),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
        // 48 dp keeps the minimum touch target even though the icon is smaller.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Dismiss tip" }
        ) {
            // Null because the button's semantics already name the action, so the label is not
            // read twice.
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}

@Composable
private fun AppVersionFooter() {
    val version = "1.1.80-debug"
    val versionLabel = "v$version"
    // The description spells out "App version" so a screen reader does not read the bare "v"
    // prefix.
    Text(
        text = versionLabel,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = Spacing.xs)
            .semantics { contentDescription = "App version $version" },
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Title + description for the empty-results state. When a photo filter is
 * active AND a condition is picked, say so explicitly (e.g. "No Used vehicles
 * need photos here").
 */
private fun noFilterMatchCopy(f: InventoryFilters): Pair<String, String> {
    val condition = f.condition
    // Each branch assigns condWord, so a new ConditionFilter value will not compile until it gets
    // a branch here.
    val condWord: String?
    when (condition){
        ConditionFilter.New -> condWord = "New"
        ConditionFilter.Used -> condWord = "Used"
        ConditionFilter.All -> condWord = null
    }



    // The combined case must come first; otherwise the photo-only branch below would catch it and
    // drop the condition word.
    if ((f.photoNoneOnly) && (condWord != null)) return ("No $condWord vehicles need photos here" to "Every $condWord vehicle already has photos.")
    if (f.photoNoneOnly) return ("All caught up" to "Every vehicle here already has photos.")
    if (condWord != null) return ("No $condWord vehicles match these filters" to "Adjust the filters or reset.")
    return ("No vehicles match these filters" to "Adjust the filters or reset.")
}
