package com.pridaro.lothub.ui.printqueue

/** Rendering state for the print action. */
sealed interface PrintRenderState {
    data object Idle : PrintRenderState
    /**
     * done counts docs attempted so far, from 1 up to total.
     */
    data class Rendering(val done: Int, val total: Int) : PrintRenderState
    data class Error(val message: String) : PrintRenderState
}
