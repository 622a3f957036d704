package com.pridaro.lothub.data.guides

import kotlinx.serialization.Serializable

/**
 * Only label and shape must be present when decoding; other fields fall back to their defaults.
 * hasOwnTransform has no backing field, so it is never serialized.
 */
@Serializable
data class ShootGuideStep(
    val id: String = "",
    val label: String,
    val shape: String,
    val wireframePath: String? = null,
    val wireframeUpdatedAt: String? = null,
    /**
     * Per-step override of the set-level scale. Null means
     * "inherit set-level value".
     */
    val artScale: Float? = null,
    val artOffsetX: Float = 0f,
    val artOffsetY: Float = 0f,
    val artRotation: Float = 0f,
) {
    /**
     * Resolves the scale to apply to this step: its own [artScale] if set,
     * otherwise the given set-level scale.
     */
    fun effectiveScale(setScale: Float): Float = artScale ?: setScale

    /** True when at least one transform field overrides the set default. */
    val hasOwnTransform: Boolean
        get() = artScale != null || artOffsetX != 0f || artOffsetY != 0f || artRotation != 0f

    /**
     * With these values an offset spans 35 steps each side of zero (0.35 / 0.01), and rotation
     * spans 180 one-degree steps each side.
     */
    companion object {
        /** Rotation limit in degrees. */
        const val ROTATION_LIMIT = 180f

        /** Offset limit. */
        const val OFFSET_LIMIT = 0.35f

        /** Offset adjustment step. */
        const val OFFSET_STEP = 0.01f

        /** Rotation adjustment step in degrees. */
        const val ROTATION_STEP = 1f
    }
}
