/*
 * Serializable add-on package with its own price in cents, default and active flags, a sort key
 * and a list of item ids.
 */
package com.pridaro.lothub.data.addendum

import kotlinx.serialization.Serializable

@Serializable
data class AddonPackage(
    val id: String,
    val name: String,
    val priceCents: Long,
    val isDefault: Boolean,
    val sortOrder: Int,
    val active: Boolean,
    val itemIds: List<String>,
)
