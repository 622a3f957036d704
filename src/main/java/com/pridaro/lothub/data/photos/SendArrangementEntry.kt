/*
 * Two entry variants: Added carries a Long media id, Kept a String image id.
 */
package com.pridaro.lothub.data.photos

/** A selected entry. */
sealed interface SendArrangementEntry {
    data class Added(val mediaId: Long) : SendArrangementEntry
    data class Kept(val imageId: String) : SendArrangementEntry
}
