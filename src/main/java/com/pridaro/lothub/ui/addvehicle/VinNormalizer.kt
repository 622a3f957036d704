package com.pridaro.lothub.ui.addvehicle

import java.util.LinkedHashSet

/**
 * VIN normalization: take user input possibly containing characters picked up
 * by OCR (space, dash, parens) and extract 17-char ISO 3779 VIN candidates.
 */
object VinNormalizer {
    // Excludes I, O, Q.
    private val VIN_RE = Regex("^[A-HJ-NPR-Z0-9]{17}$")

    // ISO 3779 check-digit transliteration values (letters only).
    private val TRANSLITERATION = mapOf(
        'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'F' to 6,
        'G' to 7, 'H' to 8, 'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4,
        'N' to 5, 'P' to 7, 'R' to 9, 'S' to 2, 'T' to 3, 'U' to 4,
        'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9,
    )

    // ISO 3779 position weights.
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    /** Shape check only — no transliteration. */
    fun isPlausible(candidate: String): Boolean = VIN_RE.matches(candidate)

    /**
     * True iff [vin] passes both shape and the ISO 3779 check-digit at position 9.
     */
    fun passesCheckDigit(vin: String): Boolean {
        // The shape check runs first so the string is exactly 17 characters and WEIGHTS[i] stays
        // in range.
        if (!isPlausible(vin)) return false
        var sum = 0
        for (i in vin.indices) {
            val c = vin[i]
            val value = when {
                c.isDigit() -> c - '0'
                else -> TRANSLITERATION[c] ?: return false
            }
            sum += value * WEIGHTS[i]
        }
        // A remainder of 10 is written as 'X'; e.g. sum 351 gives 351 % 11 = 10, so position 9
        // must be 'X'.
        val check = sum % 11
        val expected = if (check == 10) 'X' else ('0' + check)
        // Position 9 has weight 0, so the check digit never affects its own sum.
        return vin[8] == expected
    }

    /**
     * Return all VIN-shaped 17-char windows found in [raw], in order of
     * appearance and without duplicates.
     */
    fun candidates(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        val upper = raw.uppercase()
        val cleaned = buildString {
            // Separators are dropped, so text on either side is joined and a window can span both.
            for (c in upper) if (c in 'A'..'Z' || c in '0'..'9') append(c)
        }
        if (cleaned.length < 17) return emptyList()
        val out = LinkedHashSet<String>()
        // A 20-char cleaned string yields windows starting at 0 through 3.
        for (i in 0..(cleaned.length - 17)) {
            val window = cleaned.substring(i, i + 17)
            if (VIN_RE.matches(window)) out.add(window)
        }
        return out.toList()
    }

    /** Best candidate: first check-digit-valid window, falling back to first shape-valid one. */
    fun normalize(raw: String?): String? {
        val all = candidates(raw)
        // Null when no window is VIN-shaped.
        return all.firstOrNull { passesCheckDigit(it) } ?: all.firstOrNull()
    }

    /** True iff [raw] contains at least one shape-valid candidate. */
    fun isValid(raw: String?): Boolean = normalize(raw) != null
}
