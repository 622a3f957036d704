/*
 * Flattens the sync list into group headers that carry a count, and single row entries.
 */
package com.pridaro.lothub.ui.sync

internal sealed interface SyncListEntry {
    data class Header(
        val group: SyncGroup,
        val count: Int,
    ) : SyncListEntry

    data class Row(
        val row: SyncHubRowUi,
    ) : SyncListEntry
}
