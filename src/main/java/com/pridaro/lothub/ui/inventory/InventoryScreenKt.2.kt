package com.pridaro.lothub.ui.inventory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pridaro.lothub.ui.theme.Spacing
import kotlin.math.roundToInt

/**
 * Stateless filter panel: it keeps only the search focus requester, takes all other state from
 * filters and expanded, and reports each edit through a callback. The caller must pass back
 * updated filters, or chips, slider and field will not change.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun InventoryControls(
    filters: InventoryFilters,
    visibleCount: Int,
    totalCount: Int,
    photoCountMax: Int,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onQueryChange: (String) -> Unit,
    onConditionChange: (ConditionFilter) -> Unit,
    onPhotoNoneOnlyChange: (Boolean) -> Unit,
    onPhotoRangeChange: (Int, Int) -> Unit,
    onPhotographedTodayChange: (Boolean) -> Unit,
    onHideSoldChange: (Boolean) -> Unit,
    onHideNotedTodayChange: (Boolean) -> Unit,
    onReadyForPhotosChange: (Boolean) -> Unit,
    onOpenSort: () -> Unit,
    onReset: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
            .animateContentSize(), // animate panel expansion
    ) {
        // Always-visible search field — the primary filter.
        val searchFocusRequester = remember { FocusRequester() }
        OutlinedTextField(
            value = filters.query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(searchFocusRequester), // focus returns here after clearing
            placeholder = { Text("Search stock #, make, model, S/T#…") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = if (filters.query.isNotEmpty()) {
                {
                    // The button carries the spoken label and the icon has none, so TalkBack
                    // announces "Clear search" once.
                    IconButton(
                        onClick = {
                            onQueryChange("")
                            searchFocusRequester.requestFocus() // keep cursor in search box
                        },
                        modifier = Modifier
                            .size(48.dp) // touch target
                            .semantics { contentDescription = "Clear search" },
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            } else {
                null
            },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(Spacing.sm))

        // Compact "Filters (n)" toggle chip, with the list count alongside it.
        val activeCount = filters.activeFilterCount(photoCountMax)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterChip(
                modifier = Modifier
                    .defaultMinSize(minHeight = 48.dp)
                    .semantics { // state conveyed in label
                        // The chip's spoken label includes the open state and the active count,
                        // since the visible label omits a zero count.
                        contentDescription =
                            if (expanded) "Hide filters, $activeCount active"
                            else "Show filters, $activeCount active"
                    },
                selected = expanded,
                onClick = { onExpandedChange(!expanded) },
                label = { Text(if (activeCount > 0) "Filters ($activeCount)" else "Filters") },
                leadingIcon = { Icon(Icons.Filled.FilterList, contentDescription = null) },
                trailingIcon = {
                    Icon(
                        imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
            )

            // Takes the leftover width, pushing the count to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))

            // live-region announcement for TalkBack
            Text(
                text = "$visibleCount of $totalCount",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.semantics {
                    // Polite announces count changes after current speech instead of interrupting
                    // typing or chip taps.
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "$visibleCount of $totalCount vehicles"
                },
            )
        }

        // The panel is removed from composition when collapsed, so none of its controls can be
        // focused or read then.
        AnimatedVisibility(visible = expanded) {
            Column {
                Spacer(modifier = Modifier.height(Spacing.sm))

                // Condition Filter + photo flags
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    // itemShape index and count must match the three buttons in this row; adding
                    // or removing one needs every count updated.
                    SegmentedButton(
                        selected = filters.conditionFilter == ConditionFilter.ALL,
                        onClick = { onConditionChange(ConditionFilter.ALL) },
                        shape = SegmentedButtonDefaults.itemShape(index = 0, count = 3),
                    ) { Text("All") }
                    SegmentedButton(
                        selected = filters.conditionFilter == ConditionFilter.USED_ONLY,
                        onClick = { onConditionChange(ConditionFilter.USED_ONLY) },
                        shape = SegmentedButtonDefaults.itemShape(index = 1, count = 3),
                    ) { Text("Used") }
                    SegmentedButton(
                        selected = filters.conditionFilter == ConditionFilter.NEW_ONLY,
                        onClick = { onConditionChange(ConditionFilter.NEW_ONLY) },
                        shape = SegmentedButtonDefaults.itemShape(index = 2, count = 3),
                    ) { Text("New") }
                }

                Spacer(modifier = Modifier.height(Spacing.sm))

                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // Each chip reports the negated current flag, so a tap always toggles relative
                    // to the state it was drawn with.
                    FilterChip(
                        selected = filters.photoNoneOnly,
                        onClick = { onPhotoNoneOnlyChange(!filters.photoNoneOnly) },
                        label = { Text("No photos") },
                        leadingIcon = {
                            if (filters.photoNoneOnly) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.photographedToday,
                        onClick = { onPhotographedTodayChange(!filters.photographedToday) },
                        label = { Text("Photographed today") },
                        leadingIcon = {
                            if (filters.photographedToday) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.hideSold,
                        onClick = { onHideSoldChange(!filters.hideSold) },
                        label = { Text("Hide sold") },
                        leadingIcon = {
                            if (filters.hideSold) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.hideNotedToday,
                        onClick = { onHideNotedTodayChange(!filters.hideNotedToday) },
                        label = { Text("Hide noted today") },
                        leadingIcon = {
                            if (filters.hideNotedToday) Icon(Icons.Filled.Check, null)
                        },
                    )
                    FilterChip(
                        selected = filters.readyForPhotos,
                        onClick = { onReadyForPhotosChange(!filters.readyForPhotos) },
                        label = { Text("Ready for photos") },
                        leadingIcon = {
                            if (filters.readyForPhotos) Icon(Icons.Filled.Check, null)
                        },
                    )
                }

                Spacer(modifier = Modifier.height(Spacing.md))

                // Photo Count Range Header
                val effectiveRangeEnabled = !filters.photoNoneOnly
                // Stored bounds are clamped so the slider value stays inside valueRange; a stored
                // high of 40 with a max of 25 shows as 25. coerceIn throws when photoCountMax is
                // negative, so it must be zero or more.
                val low = filters.photoRangeLow.coerceIn(0, photoCountMax)
                val high = filters.photoRangeHigh.coerceIn(0, photoCountMax)

                val labelColor = if (effectiveRangeEnabled) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)

                // Shows the clamped values, so this label always matches the thumb positions even
                // when the stored range is wider.
                Text(
                    text = "Photos: $low \u2013 $high (max $photoCountMax)",
                    color = labelColor,
                    style = MaterialTheme.typography.labelLarge,
                )

                // Built outside the semantics block so the spoken range uses the same clamped
                // values as the visible label.
                val rangeDescription = "Photo count range, $low to $high, max $photoCountMax"
                RangeSlider(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { this.contentDescription = rangeDescription },
                    value = low.toFloat()..high.toFloat(),
                    onValueChange = { newRange ->
                        var clampedLow = newRange.start.roundToInt().coerceIn(0, photoCountMax)
                        var clampedHigh = newRange.endInclusive.roundToInt().coerceIn(0, photoCountMax)
                        // keep the upper thumb at least one step above the lower one
                        if (clampedHigh <= clampedLow) {
                            // When both thumbs meet at the top, the lower thumb is pushed down
                            // instead of the upper one up, so neither passes photoCountMax. With
                            // max 10, a drag to 10..10 becomes 9..10.
                            if (clampedLow >= photoCountMax) {
                                clampedLow = photoCountMax - 1
                                clampedHigh = photoCountMax
                            } else {
                                // Otherwise the upper thumb moves up by one, e.g. 4..4 becomes
                                // 4..5.
                                clampedHigh = clampedLow + 1
                            }
                        }
                        onPhotoRangeChange(clampedLow, clampedHigh)
                    },
                    valueRange = 0f..photoCountMax.toFloat(),
                    enabled = effectiveRangeEnabled,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // 0.38 alpha matches the dimmed look of the disabled slider.
                    val endLabelColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (effectiveRangeEnabled) 1f else 0.38f)
                    Text(
                        text = "0",
                        color = endLabelColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = "$photoCountMax",
                        color = endLabelColor,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }

                // Explains why the slider is disabled.
                if (!effectiveRangeEnabled) {
                    Text(
                        text = "Turn off 'No photos' to filter by count",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(modifier = Modifier.height(Spacing.sm))

                // Spoken summary uses a11yName for the direction, while the visible text below
                // uses the short "Asc"/"Desc".
                val sortSummary = "${label(filters.sortField)} ${a11yName(filters.sortDir)}"

                // Sort button (full width)
                OutlinedButton(
                    onClick = onOpenSort,
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 48.dp)
                        .semantics { contentDescription = "Sort options, currently $sortSummary" },
                ) {
                    // The arrow points down for descending and up for ascending.
                    val icon = if (filters.sortDir == SortDir.DESC) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward
                    val buttonText = "Sort: ${label(filters.sortField)} ${if (filters.sortDir == SortDir.DESC) "Desc" else "Asc"}"
                    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(Spacing.xs))
                    Text(buttonText)
                }

                // Reset appears only when at least one filter is active.
                if (activeCount > 0) {
                    Spacer(modifier = Modifier.height(Spacing.sm))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(
                            onClick = onReset,
                            modifier = Modifier
                                .defaultMinSize(minHeight = 48.dp)
                                .semantics { contentDescription = "Reset all filters" },
                        ) {
                            Text("Reset")
                        }
                    }
                }
            }
        }
    }
}
