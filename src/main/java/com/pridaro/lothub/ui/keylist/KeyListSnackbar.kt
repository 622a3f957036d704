package com.pridaro.lothub.ui.keylist

/** A transient snackbar message with an optional [actionLabel]/[onAction] action. */
data class KeyListSnackbar(
    val message: String,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
