package com.pridaro.lothub.data.guides

import kotlinx.serialization.Serializable

/**
 * The shoot-guide payload: the master on/off switch plus every guide set.
 */
@Serializable
data class ShootGuideData(
    val enabled: Boolean,
    val sets: List<ShootGuideSet>
) {
    companion object {
        /** Guides disabled, no sets. */
        val off = ShootGuideData(enabled = false, sets = emptyList())
    }

    /**
     * The most specific set for the given vehicle identity: a model-specific "make_model" rule
     * ([ShootGuideRule.makeKey] + [ShootGuideRule.modelKey]) wins, then a make-only rule
     * ([ShootGuideRule.makeKey] with a null model), then a set whose
     * [ShootGuideSet.coveredBodyStyles] contains [body]. Null if no set matches.
     */
    fun setForVehicle(make: String?, model: String?, body: String?): ShootGuideSet? {
        // Rule keys are compared to these normalized keys as-is, so they must already be lowercase
        // letters and digits, e.g. "f150" for "F-150".
        val m = make.shootGuideKey()
        val mo = model.shootGuideKey()
        // A model without a usable make skips both rule passes and resolves by body style only.
        if (m != null && mo != null) {
            // Sets are scanned in list order; the first matching set wins even if a later one also
            // matches.
            sets.firstOrNull { set ->
                set.rules.any { it.kind == "make_model" && it.makeKey == m && it.modelKey == mo }
            }?.let { return it }
        }
        if (m != null) {
            sets.firstOrNull { set ->
                set.rules.any { it.kind == "make_model" && it.makeKey == m && it.modelKey == null }
            }?.let { return it }
        }
        return setForBodyStyle(body)
    }

    /**
     * Body-style-only resolution: the first set whose covered body styles contain [body],
     * ignoring case and surrounding whitespace. Null for a null or blank [body].
     */
    fun setForBodyStyle(body: String?): ShootGuideSet? {
        val key = body?.trim()?.lowercase().orEmpty()
        if (key.isEmpty()) return null
        return sets.firstOrNull { set -> set.coveredBodyStyles.any { it.trim().lowercase() == key } }
    }
}
