/*
 * Immutable value holding a template id, name, document type and selection flag.
 */
package com.pridaro.lothub.ui.printqueue

data class QueueDocumentUi(
    val templateId: String,
    val name: String,
    val docType: String,
    val selected: Boolean,
)
