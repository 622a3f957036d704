/*
 * A listing record decoded from snake_case JSON, where only the posting id is required and
 * everything else defaults to null or false. The computed properties are recalculated from the raw
 * fields on every read. dealerReady builds on needsPhotos and isWholesale. daysInStock reads the
 * current clock, so its value grows over time.
 */
package com.pridaro.lothub.data.model

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(
    @SerialName("posting_id") val postingId: Long,
    @SerialName("stock_number") val stockNumber: String? = null,
    val vin: String? = null,
    @SerialName("ext_color") val extColor: String? = null,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val condition: String? = null,
    val trim: String? = null,
    val miles: Int? = null,
    @SerialName("selling_price") val sellingPrice: String? = null,
    @SerialName("photo_count") val photoCount: Int? = null,
    @SerialName("photo_date") val photoDate: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("dealer_id") val dealerId: Long? = null,
    @SerialName("is_sold") val isSold: Boolean = false,
    @SerialName("in_stock_date") val inStockDate: String? = null,
    val body: String? = null,
    // ISO-8601 timestamp with offset.
    @SerialName("first_seen_at") val firstSeenAt: String? = null,
    @SerialName("dealer_ready_at") val dealerReadyAt: String? = null,
    @SerialName("dealer_ready_by") val dealerReadyBy: String? = null,
    @SerialName("wholesale_at") val wholesaleAt: String? = null,
) {
    /**
     * Requires a dealer-ready timestamp, photos still missing and no wholesale timestamp, so a
     * listing with photos and a photo date is never dealer ready.
     */
    val dealerReady: Boolean
        get() = !dealerReadyAt.isNullOrBlank() && needsPhotos && !isWholesale

    // True when a wholesale timestamp is present.
    val isWholesale: Boolean
        get() = !wholesaleAt.isNullOrBlank()

    // True when there are no photos or no photo date.
    val needsPhotos: Boolean
        get() = (photoCount ?: 0) == 0 || photoDate.isNullOrBlank()

    /**
     * Strips surrounding whitespace and turns an all-blank trim into null, so "  LX " gives "LX"
     * and "   " gives null.
     */
    val trimOrNull: String?
        get() = trim?.trim()?.takeIf { it.isNotBlank() }

    /**
     * Whole days from [firstSeenAt] to now, never negative. Null when
     * [firstSeenAt] is missing, blank or cannot be parsed.
     */
    val daysInStock: Int?
        get() {
            // Null and whitespace-only input both collapse to an empty string here, so one check
            // covers both.
            val raw = firstSeenAt?.trim().orEmpty()
            if (raw.isEmpty()) return null
            return try {
                val first = OffsetDateTime.parse(raw).toInstant()
                // Partial days are dropped, so a listing first seen 47 hours ago counts as 1 day.
                val days = ChronoUnit.DAYS.between(first, Instant.now())
                // A firstSeenAt in the future yields a negative count, which is clamped to 0.
                if (days >= 0) days.toInt() else 0
            } catch (e: DateTimeParseException) {
                null
            }
        }
}
