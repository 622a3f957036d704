/*
 * Immutable value pairing a count with a hasExistingPhotos flag, compared by fields.
 */
package com.pridaro.lothub.ui.review

data class AttachOutcome(val count: Int, val hasExistingPhotos: Boolean)
