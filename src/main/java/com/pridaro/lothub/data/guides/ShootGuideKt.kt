@file:JvmName("ShootGuideKt")

package com.pridaro.lothub.data.guides

/**
 * Normalizes a free-text make/model for guide matching: lowercase, stripped to letters + digits.
 * "F-150" → "f150", "Land Cruiser" → "landcruiser", "M3" → "m3". Null/blank/symbol-only input
 * yields null, i.e. "not normalizable" — callers treat that as "no make/model" rather than
 * matching on an empty key.
 */
internal fun String?.shootGuideKey(): String? =
    this?.lowercase()?.filter { it in 'a'..'z' || it in '0'..'9' }?.ifEmpty { null }
