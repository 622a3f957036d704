package com.pridaro.lothub.ui.printqueue

/**
 * What a successful [NewAddonRequest] returns: the addon that was just created.
 */
data class NewAddonCreated(
    val kind: NewAddonKind,
    val id: String,
    val name: String,
    val priceCents: Long,
)
