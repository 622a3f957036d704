package com.pridaro.lothub.data.billing

import java.text.NumberFormat
import java.util.Locale

/**
 * Formats a decimal-money string as US currency. A null, blank or
 * unparseable [raw] renders as a dash placeholder.
 */
fun formatMoney(raw: String?): String {
    val n = raw?.trim()?.toDoubleOrNull() ?: return "—"
    // Example: "1234.5" renders as $1,234.50, whatever the device locale.
    return NumberFormat.getCurrencyInstance(Locale.US).format(n)
}
