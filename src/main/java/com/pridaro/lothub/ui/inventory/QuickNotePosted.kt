package com.pridaro.lothub.ui.inventory

/** Event for a posted quick note. */
data class QuickNotePosted(val noteId: String, val postingId: Long)
