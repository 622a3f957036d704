package com.pridaro.lothub.data.addendum

/**
 * The addendum saved against a posting (`vehicle_addendums` row with status `current`) and its
 * lines, money in whole cents, as [AddendumRepository.captured] reads it.
 */
data class CapturedAddendum(
    val revision: Int,
    val msrpCents: Long,
    val packageName: String?,
    val optionsSubtotalCents: Long,
    val finalPriceCents: Long,
    val lines: List<CapturedLine>,
)

/** One `vehicle_addendum_lines` row: the add-on's name and price in cents. */
data class CapturedLine(val name: String, val priceCents: Long)
