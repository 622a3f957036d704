package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry in a queue's `document` array.
 */
@Serializable
data class QueueDocument(
    @SerialName("template_id") val templateId: String,
    val name: String,
    @SerialName("doc_type") val docType: String,
)
