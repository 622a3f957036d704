/*
 * Sync row groups, each with a sort rank (0 sorts first) and a display heading.
 */
package com.pridaro.lothub.ui.sync

enum class SyncGroup(val sortOrder: Int, val heading: String) {
    NEEDS_ATTENTION(0, "Needs attention"),
    IN_PROGRESS(1, "In progress"),
    WAITING(2, "Waiting for store"),
    SYNCED(3, "Synced"),
}
