package com.pridaro.lothub.data.addendum

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * Snapshot of a dealer's add-on catalogue: its items and packages, with the time it was fetched.
 * All fields are required when decoding.
 */
@Serializable
data class AddonCatalogue(
    val dealerId: Long,
    val items: List<AddonItem>,
    val packages: List<AddonPackage>,
    val fetchedAt: Long,
) {
    /**
     * First match wins if several active defaults exist; null when none.
     */
    val defaultPackage: AddonPackage?
        get() = packages.firstOrNull { it.isDefault && it.active }

    fun itemNameTaken(name: String): Boolean {
        // Match is trimmed and case-insensitive; a blank name never counts as taken, and inactive
        // items are ignored.
        val n = name.trim().lowercase(Locale.US)
        if (n.isEmpty()) return false
        return items.any { it.active && it.name.trim().lowercase(Locale.US) == n }
    }

    fun packageNameTaken(name: String): Boolean {
        val n = name.trim().lowercase(Locale.US)
        if (n.isEmpty()) return false
        return packages.any { it.active && it.name.trim().lowercase(Locale.US) == n }
    }
}
