package com.pridaro.lothub.ui.common

/**
 * Outcome of a manual "add selected photos" batch, surfaced as a status line (and a
 * spinner while [Working]).
 */
sealed interface ManualAddState {
    data object Idle : ManualAddState
    data object Working : ManualAddState

    /** The batch failed; rendered in the error colour with a live-region announcement. */
    data class Failed(val message: String) : ManualAddState
    /**
     * Separate tallies of photos added, already present and failed in one batch.
     */
    data class Added(val added: Int, val alreadyPresent: Int, val failed: Int) : ManualAddState
}
