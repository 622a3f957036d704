/*
 * Renders a question above a full-width row of segmented buttons, one for each PhotoPlacement
 * entry, with the current value selected. The chooser keeps no state: a tap only reports the
 * option through onValueChange, so the selection moves only once the caller passes the new value
 * back.
 */
package com.pridaro.lothub.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pridaro.lothub.data.photos.PhotoPlacement
import com.pridaro.lothub.ui.theme.Spacing

/** Asks [question] and offers "First" or "Last" for where new photos go among the existing ones. */
@Composable
fun PhotoPlacementChooser(
    question: String,
    value: PhotoPlacement,
    onValueChange: (PhotoPlacement) -> Unit,
    enabled: Boolean,
) {
    Column {
        Text(question, style = MaterialTheme.typography.bodyMedium)
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(top = Spacing.sm)) {
            // itemShape uses the index and the entry count to round only the row's outer corners;
            // every entry other than FIRST is labelled Last.
            PhotoPlacement.entries.forEachIndexed { index, option ->
                SegmentedButton(
                    selected = value == option,
                    onClick = { onValueChange(option) },
                    enabled = enabled,
                    shape = SegmentedButtonDefaults.itemShape(index, PhotoPlacement.entries.size),
                ) { Text(if (option == PhotoPlacement.FIRST) "First" else "Last") }
            }
        }
    }
}
