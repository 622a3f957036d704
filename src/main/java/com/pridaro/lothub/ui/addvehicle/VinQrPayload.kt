package com.pridaro.lothub.ui.addvehicle

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Extracts a VIN from the payload of a scanned QR code.
 *
 * Some QR labels encode a small JSON document (`{"vin":"...","mileage":12345,...}`)
 * instead of a bare VIN. Field names are not standardized, so any string value
 * whose key contains "vin" (case-insensitive) is checked first. If none of those
 * yields a VIN, nested objects and objects inside arrays are searched the same way.
 *
 * Payloads that are not JSON objects are passed to [VinNormalizer.normalize].
 */
object VinQrPayload {

    /**
     * Best-effort extraction of a VIN from a raw barcode string.
     * Returns a normalized 17-char candidate, or null if none could be
     * recovered.
     */
    fun extractVin(rawValue: String?): String? {
        if (rawValue.isNullOrBlank()) return null
        val text = rawValue.trim()

        // A parse failure only means the payload is not JSON.
        @Suppress("TooGenericExceptionCaught")
        val parsed = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        // A JSON object with no usable field returns null; its raw text is not scanned. Arrays,
        // strings and numbers fall through to the normalizer.
        if (parsed is JsonObject) {
            return findVinField(parsed)
        }

        // Not a JSON object: try the plain normalizer.
        return VinNormalizer.normalize(rawValue)
    }

    private fun findVinField(obj: JsonObject): String? {
        // Pass 1: any key that mentions "vin" is taken as intended.
        for ((key, value) in obj) {
            // Substring match, so keys like "VIN" or "vehicleVin" both qualify.
            if (key.contains("vin", ignoreCase = true)) {
                // The first qualifying key in iteration order wins.
                plausibleVinFrom(value)?.let { return it }
            }
        }
        // Pass 2: recurse into nested objects and objects inside arrays.
        for (value in obj.values) {
            // Runs only after every key at this level failed, so shallower fields win; array
            // elements that are not objects are skipped.
            val nested = when (value) {
                is JsonObject -> findVinField(value)
                is JsonArray -> value.filterIsInstance<JsonObject>().firstNotNullOfOrNull(::findVinField)
                else -> null
            }
            if (nested != null) return nested
        }
        return null
    }

    /** Returns a normalized VIN from one JSON string value, or null. */
    private fun plausibleVinFrom(value: JsonElement): String? {
        // Numbers, booleans, null and nested elements yield null.
        val str = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val cleaned = str.trim().uppercase()
        // An exact 17-char shape is returned without a check-digit test; anything else goes
        // through the normalizer to strip separators.
        return if (VinNormalizer.isPlausible(cleaned)) cleaned else VinNormalizer.normalize(cleaned)
    }
}
