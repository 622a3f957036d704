/*
 * Serializable rule record with a required kind and optional make, model and key fields.
 */
package com.pridaro.lothub.data.guides

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding accepts input that leaves them out.
 */
@Serializable
data class ShootGuideRule(
    val kind: String,
    val make: String? = null,
    val model: String? = null,
    val makeKey: String? = null,
    val modelKey: String? = null,
    val bodyKey: String? = null
)
