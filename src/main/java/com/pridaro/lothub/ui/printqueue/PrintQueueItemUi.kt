package com.pridaro.lothub.ui.printqueue

data class PrintQueueItemUi(
    val postingId: Long,
    val title: String,
    val vin: String?,
    val miles: Long?,
    val documents: List<QueueDocumentUi>,
    val included: Boolean,
    /** Buyers Guide chosen for this car, or null to resolve it automatically. */
    val buyersGuideOverrideId: String?,
    /** Buyers Guide choices available for this car. */
    val buyersGuideOptions: List<BuyersGuideOptionUi>,
    /** Automatically resolved Buyers Guide name, shown in the automatic label. */
    val autoResolvedGuideName: String?,
    /** Window-sticker template chosen for this car, or null for automatic. */
    val windowStickerOverrideId: String?,
    /** Window-sticker templates offered in the picker. */
    val windowStickerOptions: List<WindowStickerOptionUi>,
    /** Dealer this card belongs to and its display label. */
    val dealerKey: String,
    val dealerLabel: String,
) {
    val buyersGuides: List<QueueDocumentUi> get() = documents.filter { it.docType == "buyers_guide" }
    val windowStickers: List<QueueDocumentUi> get() = documents.filter { it.docType == "window_sticker" }
    /**
     * Anything not matching the two types lands here, so the three lists together always cover
     * every document exactly once.
     */
    val otherDocuments: List<QueueDocumentUi> get() = documents.filter {
        it.docType != "buyers_guide" && it.docType != "window_sticker"
    }

    /**
     * False when documents is empty.
     */
    val hasSelection: Boolean get() = documents.any { it.selected }

    /** Chosen window-sticker template name, or null when left on automatic. */
    val windowStickerDisplayName: String?
        get() = windowStickerOverrideId?.let { id -> windowStickerOptions.firstOrNull { it.id == id }?.name }

    /**
     * This only checks whether an override is set, so an id with no matching option still reads
     * "Chosen for this car".
     */
    val windowStickerSelectionLabel: String
        get() = if (windowStickerOverrideId == null) "Automatic (best match)" else "Chosen for this car"

    /** Label for the Buyers Guide row value: the explicit choice by name, or
     *  "Automatic (best match) — <resolved name>" when left on automatic. */
    val buyersGuideSelectionLabel: String
        get() {
            val override = buyersGuideOverrideId
            if (override != null) {
                // An override id that matches no option falls through to the automatic label, so a
                // stale choice reads as automatic.
                buyersGuideOptions.firstOrNull { it.id == override }?.name?.let { return it }
            }
            val auto = autoResolvedGuideName
            return if (auto != null) "Automatic (best match) — $auto" else "Automatic (best match)"
        }
}
