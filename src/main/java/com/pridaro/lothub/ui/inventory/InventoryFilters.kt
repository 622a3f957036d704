package com.pridaro.lothub.ui.inventory

/**
 * Search + every filter + sort.
 *
 * [hideSold] defaults on for a fresh state.
 */
data class InventoryFilters(
    val query: String = "",
    val condition: ConditionFilter = ConditionFilter.All,
    /** When set, the photo-count range is not considered active. */
    val photoNoneOnly: Boolean = false,
    /** Lower bound of the photo-count range. */
    val photoRangeLow: Int = 0,
    /** Upper bound of the photo-count range; [Int.MAX_VALUE] when unbounded. */
    val photoRangeHigh: Int = Int.MAX_VALUE,
    val photographedToday: Boolean = false,
    val hideNotedToday: Boolean = false,
    val hideSold: Boolean = true,
    val readyForPhotos: Boolean = false,
    val sortField: SortField = SortField.Stock,
    val sortDir: SortDirection = SortDirection.Asc,
) {
    /** A photo-count range that's actually narrowing something (not just the full extent of the dealer's current range). */
    fun isPhotoRangeActive(photoMax: Int): Boolean =
        !photoNoneOnly && (photoRangeLow > 0 || photoRangeHigh < photoMax)

    /**
     * True only when nothing narrows or reorders the list. A whitespace-only query counts as
     * empty, and hideSold must stay on. photoNoneOnly is checked on its own because
     * isPhotoRangeActive returns false while it is set. With photoMax 30, a range of 0..30 or
     * 0..Int.MAX_VALUE is still default.
     */
    fun isDefault(photoMax: Int): Boolean =
        query.isBlank() &&
            condition == ConditionFilter.All &&
            !photoNoneOnly &&
            !isPhotoRangeActive(photoMax) &&
            !photographedToday &&
            !hideNotedToday &&
            !readyForPhotos &&
            hideSold &&
            sortField == SortField.Stock &&
            sortDir == SortDirection.Asc

    /** Counts active filters; a non-default sort counts as one. */
    fun activeFilterCount(photoMax: Int): Int = listOf(
        condition != ConditionFilter.All,
        photoNoneOnly || isPhotoRangeActive(photoMax),
        photographedToday,
        hideNotedToday,
        readyForPhotos,
        sortField != SortField.Stock || sortDir != SortDirection.Asc,
    ).count { it }
}
