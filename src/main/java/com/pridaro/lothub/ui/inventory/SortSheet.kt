/*
 * Shows a bottom sheet where the user picks one sort field from radio rows and a sort direction
 * from segmented buttons. The sheet holds no selection of its own: each tap calls onChange with a
 * full field and direction pair, changing only the half that was tapped. The caller must store
 * that pair and pass it back as field and direction for the checked row and active segment to
 * move. Row text and segment labels come from the SortField and SortDirection extensions at the
 * top.
 */
package com.pridaro.lothub.ui.inventory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing

/**
 * Text for each radio row. The when is used as an expression, so it must be exhaustive, and a new
 * SortField entry will not compile until it has a label here.
 */
fun SortField.label(): String = when (this) {
    SortField.Stock -> "Stock number"
    SortField.Year -> "Year"
    SortField.Mileage -> "Mileage"
    SortField.Price -> "Price"
    SortField.PhotoCount -> "Photo count"
    SortField.RecentlyPhotographed -> "Recently photographed"
    SortField.DaysInStock -> "Days in stock"
}

/**
 * Per-field label for a sort direction.
 */
fun SortField.directionLabel(dir: SortDirection): String = when (this) {
    // Each branch treats any direction other than Asc as descending. DaysInStock is the one field
    // where ascending reads "Newest", because fewer days in stock means more recently added.
    // Mileage and Price share the Low and High labels.
    SortField.Stock -> if (dir == SortDirection.Asc) "A→Z" else "Z→A"
    SortField.Year -> if (dir == SortDirection.Asc) "Oldest" else "Newest"
    SortField.Mileage -> if (dir == SortDirection.Asc) "Low" else "High"
    SortField.Price -> if (dir == SortDirection.Asc) "Low" else "High"
    SortField.PhotoCount -> if (dir == SortDirection.Asc) "Fewest" else "Most"
    SortField.RecentlyPhotographed -> if (dir == SortDirection.Asc) "Oldest" else "Newest"
    SortField.DaysInStock -> if (dir == SortDirection.Asc) "Newest" else "Longest"
}

/**
 * Uses the same Asc-or-else test, so any value other than Asc is named "Descending".
 */
fun SortDirection.a11yName(): String = if (this == SortDirection.Asc) "Ascending" else "Descending"

/**
 * A single field-picker plus a direction toggle (segmented button).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SortSheet(
    field: SortField,
    direction: SortDirection,
    onChange: (SortField, SortDirection) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open at full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Closing the sheet by swipe or outside tap is reported only through onDismiss, and it does
    // not call onChange.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg)
                .padding(bottom = Spacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Sort by",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(Spacing.md))

            // selectableGroup marks the rows below as a single radio group for accessibility
            // services.
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Rows appear in the enum's declaration order, and only the row whose option
                // equals field is checked.
                SortField.entries.forEach { option ->
                    val selected = option == field
                    // The whole 48dp row is the tap target. Picking a field keeps the current
                    // direction, so tapping Price while Desc is set calls onChange(Price, Desc).
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = { onChange(option, direction) },
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null leaves clicks to the row's selectable modifier, so the
                        // radio button is not a second, separate tap target.
                        RadioButton(
                            selected = selected,
                            onClick = null,
                        )
                        Spacer(Modifier.width(Spacing.md))
                        Text(
                            text = option.label(),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }

            Spacer(Modifier.height(Spacing.md))
            Text(
                text = "Direction",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Spacing.sm))

            // Segment labels depend on the current field. Switching the field from Year to Mileage
            // relabels the segments from Oldest/Newest to Low/High.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // index and the entry count give each segment its shape, with rounded outer
                // corners only at the ends of the row.
                SortDirection.entries.forEachIndexed { index, option ->
                    val label = field.directionLabel(option)
                    // Tapping a segment keeps the current field, for example onChange(Year, Asc)
                    // while Year is selected. The check icon is active only on the segment that
                    // matches direction.
                    SegmentedButton(
                        selected = direction == option,
                        onClick = { onChange(field, option) },
                        shape = SegmentedButtonDefaults.itemShape(
                            index = index,
                            count = SortDirection.entries.size,
                        ),
                        icon = { SegmentedButtonDefaults.Icon(active = direction == option) },
                        modifier = Modifier
                            .height(44.dp)
                            .fillMaxWidth(),
                        label = {
                            Text(
                                text = label,
                                style = MaterialTheme.typography.labelLarge,
                                textAlign = TextAlign.Center,
                            )
                        },
                    )
                }
            }
        }
    }
}
