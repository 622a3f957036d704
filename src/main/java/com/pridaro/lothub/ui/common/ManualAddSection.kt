/*
 * Renders the manual add-photos control from a ManualAddState as a full-width outlined button that
 * calls onAddPhotos, followed by at most one line of text. The state drives both parts: Working
 * disables the button and swaps its icon and label for a spinner and fixed text. The line below
 * comes from manualAddStatus, and supportingText is used only when that returns null. The section
 * only reads the state, so callers must move it to Working and on to a result themselves.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/**
 * The themed "Add photos" button. Shows a spinner and disables the button while a batch is in
 * flight, followed by a status line (a polite live region so TalkBack announces it).
 * A [ManualAddState.Failed] status renders in the error colour. Without a status,
 * [supportingText] is shown instead. [label] is the button text and its content description.
 */
@Composable
fun ManualAddSection(
    state: ManualAddState,
    onAddPhotos: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Add photos",
    supportingText: String? = null,
) {
    // Only Working counts as busy; Idle, Failed and Added all leave the button enabled so another
    // batch can be started.
    val busy = state is ManualAddState.Working
    Column(
        modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = Spacing.lg)
            .padding(top = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedButton(
            onClick = onAddPhotos,
            enabled = !busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .semantics { contentDescription = label },
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(Spacing.sm))
                Text("Adding photos…")
            } else {
                // The icon gets no description because the button already carries label.
                Icon(Icons.Filled.AddPhotoAlternate, contentDescription = null)
                Spacer(Modifier.width(Spacing.sm))
                Text(label)
            }
        }
        val status = manualAddStatus(state)
        // A status always wins, so supportingText and the status line never show together.
        if (status != null) {
            // Only Failed picks the error colour; an Added result with failed above zero still
            // renders in onSurfaceVariant.
            val isFailure = state is ManualAddState.Failed
            Text(
                status,
                modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = false) {
                    // A polite live region lets screen readers announce each new status without
                    // interrupting the current speech.
                    liveRegion = LiveRegionMode.Polite; contentDescription = status
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (isFailure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (supportingText != null) {
            Text(
                supportingText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
