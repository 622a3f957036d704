package com.pridaro.lothub.data.printqueue

import kotlinx.serialization.Serializable

/**
 * A vehicle queued for printing, plus the documents that the user may attach
 * to the print job.
 */
@Serializable
data class PrintQueueItem(
    val postingId: Long,
    val vin: String? = null,
    val title: String = "",
    val addedAt: Long = 0,
    val documents: List<QueueDocument> = emptyList(),
    /** Ids of the selected documents. */
    val selectedDocIds: Set<String> = emptySet(),
    /** When false, the item is unchecked in the queue. */
    val included: Boolean = true,
    /** Miles for the Buyers Guide. Null = unknown. */
    val miles: Long? = null,
    /** Buyers Guide options for this vehicle. */
    val buyersGuideOptions: List<BuyersGuideOption> = emptyList(),
    /** When non-null, the user explicitly picked this Buyers Guide option. */
    val buyersGuideOverrideId: String? = null,
    /** Name of the auto-picked guide. Null when auto-pick failed. */
    val autoResolvedGuideName: String? = null,
    /** Window sticker options for this vehicle. */
    val windowStickerOptions: List<WindowStickerOption> = emptyList(),
    /** When non-null, the user picked one of [windowStickerOptions]. */
    val windowStickerOverrideId: String? = null,
    val dealerId: Long? = null,
    val dealerName: String? = null,
    val addendumCaptured: Boolean = false,
)
