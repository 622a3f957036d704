/*
 * Holds a serializable decode result with a success flag, trim and color options, the current
 * selection and a review flag.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.Serializable

/**
 * Only decoded is required; every other field falls back to its default when missing from
 * serialized input.
 */
@Serializable
data class DecodeChoices(
    val decoded: Boolean,
    val decode_level: String? = null,

    val needs_review: Boolean = false,

    val trim_choices: List<DecodeTrimChoice> = emptyList(),
    val exterior_color_choices: List<String> = emptyList(),
    val interior_color_choices: List<String> = emptyList(),

    val current_selection: DecodeSelectionRow? = null,

    val has_siriusxm: Boolean = false,
)
