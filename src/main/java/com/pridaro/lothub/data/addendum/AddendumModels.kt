package com.pridaro.lothub.data.addendum

import java.util.Locale

/**
 * Dollars<->cents conversion helpers. Money is sent as a 2-decimal NUMERIC string ("350.00") and
 * held as integer cents internally.
 */

private val MONEY_RE = Regex("^[0-9]+(\\.[0-9]+)?$")

/** Cents -> "$1,234.50" (whole dollars drop the ".00": "$1,234"). Negatives get a leading "-". */
fun formatCents(cents: Long): String {
    val neg = cents < 0
    // Long.MIN_VALUE has no positive counterpart, so it is clamped to Long.MAX_VALUE rather than
    // negated.
    val a = if (neg) (if (cents == Long.MIN_VALUE) Long.MAX_VALUE else -cents) else cents
    val dollars = a / 100
    val rem = (a % 100).toInt()
    val whole = "%,d".format(Locale.US, dollars)
    val body = if (rem == 0) "$$whole" else "$$whole.${"%02d".format(Locale.US, rem)}"
    return if (neg) "-$body" else body
}

/** NUMERIC string ("50", "50.5", "50.50") -> cents, rounding half up on the third decimal; null if unparseable. */
fun parseMoneyCents(raw: String?): Long? {
    val t = raw?.trim() ?: return null
    // The pattern admits no sign, so negative input yields null.
    if (t.isEmpty() || !MONEY_RE.matches(t)) return null
    val dot = t.indexOf('.')
    val wholeStr = if (dot < 0) t else t.substring(0, dot)
    val fracStr = if (dot < 0) "" else t.substring(dot + 1)
    val dollars = wholeStr.toLongOrNull() ?: return null
    // Pads then keeps two digits: "5" becomes 50 cents, "" becomes 0.
    val padded = (fracStr + "00").substring(0, 2)
    var cents = padded.toLongOrNull() ?: return null
    // Only the third decimal rounds: "1.005" gives 101, "1.0049" gives 100.
    if (fracStr.length > 2 && (fracStr[2].digitToIntOrNull() ?: 0) >= 5) cents += 1
    // Returns null instead of wrapping past Long.MAX_VALUE.
    if (dollars > (Long.MAX_VALUE - cents) / 100) return null
    return dollars * 100 + cents
}

/**
 * Parse a dollar field as typed: strip commas/$/whitespace, prefix a leading "." with "0", then
 * round half up to cents.
 */
fun parseTypedDollarsToCents(typed: String?): Long? {
    val cleaned = (typed ?: "")
        .replace(",", "")
        .replace("$", "")
        .filterNot { it.isWhitespace() }
    if (cleaned.isEmpty()) return null
    // The pattern needs a leading digit, so ".5" must become "0.5".
    val forParse = if (cleaned.startsWith(".")) "0$cleaned" else cleaned
    return parseMoneyCents(forParse)
}

/** Integer cents -> plain two-decimal payload string (5000 -> "50.00"). */
fun centsToNumericString(cents: Long): String {
    val neg = cents < 0
    val a = if (neg) (if (cents == Long.MIN_VALUE) Long.MAX_VALUE else -cents) else cents
    val dollars = a / 100
    val rem = (a % 100).toInt()
    val body = "$dollars.${"%02d".format(Locale.US, rem)}"
    return if (neg) "-$body" else body
}
