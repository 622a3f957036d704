package com.pridaro.lothub.ui.printqueue

/**
 * A request to create a new addon item or package.
 */
data class NewAddonRequest(
    val kind: NewAddonKind,
    val name: String,
    val priceCents: Long,
    /** Ids of the items this addon covers. */
    val itemIds: List<String>,
    /** Whether the new addon should become a default. */
    val makeDefault: Boolean,
)
