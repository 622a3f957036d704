package com.pridaro.lothub.ui.printqueue

/** What decides a rendered document's content: the posting, the template, an optional
 * Buyer's Guide override and the document type. */
data class DocRenderJob(
    val postingId: Long,
    val templateId: String,
    val buyersGuideOverrideId: String?,
    val docType: String,
)
