/*
 * Draws a small reminder pill: a horizontal Row holding a radio icon, a fixed gap and a short
 * label. The Row is clipped and filled with the same rounded shape, and a single spoken
 * description is attached to it. Both the icon and text take their color from the alert palette
 * read at the start.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.LocalAlertColors

/**
 * Pill-shaped reminder badge telling the dealer to check the SiriusXM satellite radio.
 * It carries no per-car state.
 *
 * Uses the [LocalAlertColors] alert palette.
 */
@Composable
fun SiriusXmBadge(modifier: Modifier = Modifier) {
    // The palette is read once so the container fill and the icon and text colors all come from
    // the same set.
    val alert = LocalAlertColors.current
    // A 999.dp corner radius is larger than half of any realistic badge height, so the corners
    // fully round into a pill. Clip and background use the same shape so their edges line up.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(alert.alertContainer, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp)
            .semantics {
                // The spoken text is set on the whole row. This is why the icon below passes a
                // null description.
                contentDescription = "Reminder: check the SiriusXM satellite radio"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // At 16.dp the icon sits inside the label's small line height, and vertical centering in
        // the Row keeps it aligned with the text.
        Icon(
            imageVector = Icons.Filled.Radio,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = alert.onAlert,
        )
        // This fixed 6.dp gap is the only spacing between icon and text, since the arrangement is
        // Start.
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Check SiriusXM radio",
            style = MaterialTheme.typography.labelSmall,
            color = alert.onAlert,
        )
    }
}
