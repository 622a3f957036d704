package com.pridaro.lothub.data.guides

import kotlinx.serialization.Serializable

/**
 * One full shoot-guide set: an ordered list of [ShootGuideStep]s for a
 * single [bodyStyle].
 *
 * A set can carry its own [steps], list further body styles it covers
 * via [coveredBodyStyles], and add per-body-style [rules].
 *
 * Each set also carries an [artScale] multiplier for its step artwork,
 * nominally within [ART_SCALE_MIN]..[ART_SCALE_MAX] in [ART_SCALE_STEP]
 * increments.
 */
@Serializable
data class ShootGuideSet(
    val id: String,
    val bodyStyle: String,
    val steps: List<ShootGuideStep>,
    /** Additional body styles covered by this set. */
    val coveredBodyStyles: List<String> = emptyList(),
    /** Per-body-style step adjustments applied on top of [steps]. */
    val rules: List<ShootGuideRule> = emptyList(),
    /**
     * Per-set artwork scale multiplier. `1.0` is the default. Values
     * outside [[ART_SCALE_MIN], [ART_SCALE_MAX]] are not rejected here.
     */
    val artScale: Float = ART_SCALE_DEFAULT
) {
    companion object {
        /** Default artwork scale on a set. */
        const val ART_SCALE_DEFAULT: Float = 1.0f

        /** Range and step for adjusting [artScale]. */
        const val ART_SCALE_MIN: Float = 0.50f
        const val ART_SCALE_MAX: Float = 1.25f
        /**
         * (1.25 - 0.50) / 0.05 = 15 steps, which gives 16 selectable values, and the default 1.0
         * is 10 steps above the minimum. 0.05f is not exact in binary, so repeatedly adding it as
         * a Float can land slightly off these bounds.
         */
        const val ART_SCALE_STEP: Float = 0.05f
    }
}
