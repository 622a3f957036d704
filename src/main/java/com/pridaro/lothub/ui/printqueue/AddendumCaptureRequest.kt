package com.pridaro.lothub.ui.printqueue

/**
 * Addendum selection captured from the form. [msrpOverrideCents] is null
 * when no MSRP override applies.
 */
data class AddendumCaptureRequest(
    val packageId: String?,
    val extraItemIds: List<String>,
    val addedMarkupCents: Long,
    val msrpOverrideCents: Long?,
    val serviceAgreement: String?,
)
