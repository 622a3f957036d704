/*
 * Decodes a row carrying only a posting_id key into a Long property.
 */
package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostingIdRow(@SerialName("posting_id") val postingId: Long)
