package com.pridaro.lothub.ui.common

fun manualAddStatus(state: ManualAddState): String? = when (state) {
    ManualAddState.Idle, ManualAddState.Working -> null
    is ManualAddState.Added -> {
        // Duplicates and failures are reported together as one skipped count.
        val skipped = state.alreadyPresent + state.failed
        when {
            state.added > 0 && skipped > 0 ->
                "Added ${state.added} photo${state.added.plural()}, skipped $skipped"
            state.added > 0 -> "Added ${state.added} photo${state.added.plural()}"
            // Reached only when nothing was added; failures alone fall through to the generic
            // message.
            state.alreadyPresent > 0 ->
                "No new photos \u2014 those ${state.alreadyPresent} were already added"
            else -> "No photos added"
        }
    }
    is ManualAddState.Failed -> state.message
}

private fun Int.plural(): String = if (this == 1) "" else "s"
