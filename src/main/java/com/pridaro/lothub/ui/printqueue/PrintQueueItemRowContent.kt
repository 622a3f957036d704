/*
 * Renders one print-queue entry as a horizontal row: a wide info area that toggles whether the
 * item is included, then a redownload button and a remove button. The class only stores the item,
 * the busy flag and three callbacks, and calling the instance emits the composable. It holds no
 * state of its own, so the checkbox and the redownload button change only when the caller passes a
 * new item or redownloading value after a callback fires.
 */
package com.pridaro.lothub.ui.printqueue

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pridaro.lothub.ui.common.formatMiles
import com.pridaro.lothub.ui.theme.Spacing
import com.pridaro.lothub.ui.theme.tabularLabel

/**
 * The callbacks are invoked with no arguments, so the caller must already know which item they
 * refer to, for example by capturing it in a lambda.
 */
internal class PrintQueueItemRowContent(
    private val item: PrintQueueItemUi,
    private val onToggleIncluded: () -> Unit,
    private val redownloading: Boolean,
    private val onRedownload: () -> Unit,
    private val onRemove: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The outer row's padding surrounds both the info area and the two 48 dp buttons, which
        // keep their fixed size while the info area takes the remaining width.
        Row(
            modifier = Modifier.padding(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole info area toggles inclusion; the checkbox itself is display-only.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = item.included,
                            role = Role.Checkbox,
                            onValueChange = { onToggleIncluded() },
                        ).semantics {
                            // These semantics sit on the toggleable area, so screen readers
                            // announce the item title and the selection state once for the whole
                            // area rather than for the inner checkbox.
                            contentDescription = "Include ${item.title} in printing"
                            stateDescription = if (item.included) "Selected" else "Not selected"
                        },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With a null onCheckedChange the checkbox handles no taps itself, so each tap
                // goes to the parent toggleable and fires onToggleIncluded exactly once.
                Checkbox(item.included, onCheckedChange = null)
                Spacer(Modifier.width(Spacing.sm))
                // Weight 1 lets the text column shrink, so long titles wrap to two lines and then
                // end in an ellipsis instead of pushing the buttons off screen.
                Column(Modifier.weight(1f)) {
                    Text(
                        item.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.semantics { heading() },
                    )
                    // A line is only drawn when the value is non-null, so an item with no VIN or
                    // mileage shows just its title.
                    item.vin?.let {
                        Text(
                            "VIN $it",
                            style = tabularLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // If formatMiles returns null, orEmpty still draws a Text line, but it is
                    // blank.
                    item.miles?.let {
                        Text(
                            formatMiles(it.toInt()).orEmpty(),
                            style = tabularLabel,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // While redownloading is true the button is disabled, which blocks repeated taps until
            // the caller clears the flag.
            IconButton(
                onClick = onRedownload,
                enabled = !redownloading,
                modifier =
                    Modifier
                        .size(48.dp)
                        .semantics {
                            contentDescription = "Download documents again for ${item.title}"
                        },
            ) {
                // The same loading flag that disables the button is passed to the icon, so the
                // visual state and the enabled state stay in step.
                PrintQueueRedownloadIcon(loading = redownloading)
            }
            // Unlike the redownload button, this one has no enabled flag, so it stays tappable
            // during a redownload.
            IconButton(
                onClick = onRemove,
                modifier =
                    Modifier
                        .size(48.dp)
                        .semantics {
                            // The delete icon gets a null description because this button-level
                            // description already names the item.
                            contentDescription = "Remove ${item.title} from print queue"
                        },
            ) { Icon(Icons.Default.Delete, null) }
        }
    }
}
