/*
 * Defines a kotlinx-serialization data class for a posting, carrying its vehicle fields plus the
 * lists of documents, buyers guide options and window sticker options attached to it.
 */
package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only postingId lacks a default, so decoding fails if "posting_id" is missing. Any other absent
 * key falls back to null, an empty title or an empty list.
 */
@Serializable
data class EnqueueResult(
    val vin: String? = null,
    @SerialName("posting_id") val postingId: Long,
    val title: String = "",
    val miles: Long? = null,
    val documents: List<QueueDocument> = emptyList(),
    @SerialName("buyers_guide_options") val buyersGuideOptions: List<BuyersGuideOption> = emptyList(),
    @SerialName("auto_resolved_guide") val autoResolvedGuide: AutoResolvedGuide? = null,
    @SerialName("window_sticker_options") val windowStickerOptions: List<WindowStickerOption> = emptyList(),
)
