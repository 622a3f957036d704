/*
 * Fetches at most one row from vehicle_siriusxm and reduces it to a Boolean. It uses the same
 * steps as the other repository calls: request, status check, decode, and mapping exceptions into
 * ApiResult.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/** Reads `vehicle_siriusxm.activated` for one (dealerId, postingId) pair.
 *
 *  No dealer or no row → false. */
fun VehiclesRepository.loadSiriusXmActivated(
    dealerId: Long?,
    postingId: Long,
): ApiResult<Boolean> {
    if (dealerId == null) return ApiResult.Success(false)
    // limit=1 keeps the reply to one row even if several match the pair.
    val url = "${hub.baseUrl}/rest/v1/vehicle_siriusxm" +
        "?dealer_id=eq.$dealerId&posting_id=eq.$postingId" +
        "&select=activated&limit=1"
    return try {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        hub.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                ApiResult.HttpError(
                    response.code,
                    "Server error (${response.code})",
                )
            } else {
                // A blank body decodes as an empty list rather than failing.
                val list = hub.json.decodeFromString(
                    ListSerializer(SiriusXmRow.serializer()),
                    body.takeIf { it.isNotBlank() } ?: "[]",
                )
                // An empty list, or a row whose activated is not true, gives false, so only an
                // explicit true reads as activated.
                ApiResult.Success(list.firstOrNull()?.activated == true)
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Decode and other non-I/O failures come back as HttpError with code -1.
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }
}
