/*
 * Adapts an iterable of ClipPostingRow to Kotlin's Grouping, so callers can run eachCount, fold or
 * aggregate keyed by postingId.
 */
package com.pridaro.lothub.data.model

/**
 * Groups clip posting rows by their postingId.
 */
class PostingRowGrouping(
    private val source: Iterable<VehiclesRepository.ClipPostingRow>,
) : Grouping<VehiclesRepository.ClipPostingRow, Long> {
    override fun sourceIterator(): Iterator<VehiclesRepository.ClipPostingRow> =
        source.iterator()

    override fun keyOf(element: VehiclesRepository.ClipPostingRow): Long =
        element.postingId
}
