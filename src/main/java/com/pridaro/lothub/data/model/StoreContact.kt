package com.pridaro.lothub.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A contact person for a store, identified by [dealerId].
 *
 * [phone] is kept as given; [dialable] derives a copy holding only the
 * characters a dialer needs.
 */
@Serializable
data class StoreContact(
    val id: String,
    @SerialName("dealer_id") val dealerId: Long? = null,
    val name: String,
    val role: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val note: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
) {
    /** Digits and '+' characters only. Null when no usable number. */
    val dialable: String?
        get() = phone?.filter { it.isDigit() || it == '+' }?.takeIf { it.isNotBlank() }
}
