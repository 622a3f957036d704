/*
 * Serializable add-on record holding a price in cents, a sort key and an active flag.
 */
package com.pridaro.lothub.data.addendum

import kotlinx.serialization.Serializable

@Serializable
data class AddonItem(val id: String, val name: String, val priceCents: Long, val sortOrder: Int, val active: Boolean)
