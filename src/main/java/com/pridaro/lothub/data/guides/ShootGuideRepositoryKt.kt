/*
 * Sends shoot-guide art transforms to the hub as JSON PATCH requests and reports whether a row was
 * changed. Each write clamps its inputs and targets one row by id. It asks the hub to return the
 * updated rows. It returns true only for an HTTP success whose body is non-empty and not `[]`; any
 * exception yields false.
 */
package com.pridaro.lothub.data.guides

import com.pridaro.lothub.data.net.HubClient
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Non-primitives give false; a primitive that is not a JSON boolean counts only if its text is
 * "true" in any letter case, so "TRUE" is true and "1" is false.
 */
internal fun JsonElement.asBooleanOrFalse(): Boolean {
    val prim = this as? JsonPrimitive ?: return false
    return prim.booleanOrNull ?: (prim.content.equals("true", ignoreCase = true))
}

/**
 * The shoot-guide writes [ShootGuideRepository] makes: PATCHes that report whether the hub kept
 * them (a reply of `[]` matched no row).
 */
internal object HubWrites {
    /**
     * Persists the art scale to the hub.
     * PATCH shoot_guide_sets SET art_scale.
     */
    suspend fun updateShootGuideArtScale(hub: HubClient, setId: String, scale: Float): Boolean = withContext(Dispatchers.IO) {
        // For example, 2.0 becomes 1.25 and 0.2 becomes 0.5, giving "1.250" and "0.500" in the
        // body; Locale.US keeps the decimal point a dot so the JSON stays valid.
        val clamped = scale.coerceIn(0.5f, 1.25f)
        val body = """{"art_scale":${String.format(Locale.US, "%.3f", clamped)}}"""
            .toRequestBody("application/json".toMediaType())
        // The id is URL-encoded so characters such as & cannot change the query string.
        val url = "${hub.baseUrl}/rest/v1/shoot_guide_sets?id=eq.${URLEncoder.encode(setId, "UTF-8")}"
        val ok = try {
            // A `[]` or empty reply means the id filter matched no row, so the write counts as
            // failed.
            hub.client.newCall(
                Request.Builder().url(url).patch(body)
                    .addHeader("Prefer", "return=representation").build()
            ).execute().use { r -> if (r.isSuccessful) r.body?.string()?.trim().let { it?.isNotEmpty() == true && it != "[]" } else false }
        } catch (e: Exception) {
            false
        }
        ok
    }

    /**
     * Persists the step art transform (a null scale is sent as JSON null).
     */
    suspend fun updateShootGuideStepTransform(
        hub: HubClient,
        stepId: String,
        artScale: Float?,
        artOffsetX: Float,
        artOffsetY: Float,
        artRotation: Float,
    ): Boolean = withContext(Dispatchers.IO) {
        // A null scale is written as the JSON literal null instead of a number.
        val sc = artScale?.let { String.format(Locale.US, "%.3f", it.coerceIn(0.5f, 1.25f)) } ?: "null"
        // Offsets are limited to ±0.35 with four decimals, so 0.5 is sent as "0.3500".
        val ox = String.format(Locale.US, "%.4f", artOffsetX.coerceIn(-0.35f, 0.35f))
        val oy = String.format(Locale.US, "%.4f", artOffsetY.coerceIn(-0.35f, 0.35f))
        // Rotation is limited to ±180 degrees with one decimal, so 200 is sent as "180.0".
        val rot = String.format(Locale.US, "%.1f", artRotation.coerceIn(-180f, 180f))
        val body = """{"art_scale":$sc,"art_offset_x":$ox,"art_offset_y":$oy,"art_rotation":$rot}"""
            .toRequestBody("application/json".toMediaType())
        val url = "${hub.baseUrl}/rest/v1/shoot_guide_steps?id=eq.${URLEncoder.encode(stepId, "UTF-8")}"
        val ok = try {
            hub.client.newCall(
                Request.Builder().url(url).patch(body)
                    .addHeader("Prefer", "return=representation").build()
            ).execute().use { r -> if (r.isSuccessful) r.body?.string()?.trim().let { it?.isNotEmpty() == true && it != "[]" } else false }
        } catch (e: Exception) {
            false
        }
        ok
    }
}
