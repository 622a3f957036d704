/*
 * Writes the activation flag by POSTing a one-element JSON array to vehicle_siriusxm. The request
 * asks the server to merge rows on the dealer_id and posting_id key instead of failing on an
 * existing row. The response status is mapped into ApiResult<Unit>.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Upserts the SiriusXM activation flag for one (dealerId, postingId).
 *  A vehicle without a dealer yields an error result without a request. */
fun VehiclesRepository.setSiriusXmActivated(
    dealerId: Long?,
    postingId: Long,
    activated: Boolean,
): ApiResult<Unit> {
    if (dealerId == null) return ApiResult.HttpError(-1, "This car has no store")
    val body = buildJsonObject {
        put("dealer_id", dealerId)
        put("posting_id", postingId)
        put("activated", activated)
    }
    return try {
        // on_conflict names the key columns, and the Prefer header below turns a clash into an
        // update, so repeated calls for one pair keep a single row.
        val url = "${hub.baseUrl}/rest/v1/vehicle_siriusxm?on_conflict=dealer_id,posting_id"
        // The object is wrapped in brackets, so the body is an array holding one row.
        val request = Request.Builder()
            .url(url)
            .post("[$body]".toRequestBody(VehiclesRepository.JSON_MEDIA))
            .header("Content-Type", "application/json")
            .header("Prefer", "resolution=merge-duplicates")
            .build()
        // Only the status is checked, and the response body is never read.
        hub.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                ApiResult.HttpError(
                    response.code,
                    "Server error (${response.code})",
                )
            } else {
                ApiResult.Success(Unit)
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Failures other than IOException come back as HttpError with code -1.
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }
}
