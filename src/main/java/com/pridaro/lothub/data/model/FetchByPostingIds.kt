/*
 * Extends VehiclesRepository with a batched lookup. The ids become one in-list filter, the GET
 * goes through the repository's hub client, and the JSON array in the reply is decoded into
 * Vehicle objects. Every outcome, including failures, comes back as an ApiResult.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.net.ApiResult
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request

/**
 * One GET for the basic vehicle columns of a set of postings.
 * An empty id list yields an empty result without a request.
 */
fun VehiclesRepository.fetchByPostingIds(ids: List<Long>): ApiResult<List<Vehicle>> {
    if (ids.isEmpty()) return ApiResult.Success(emptyList())
    val select = "posting_id,stock_number,year,make,model,dealer_id"
    // For ids [3, 7] this gives "3,7", so the filter reads posting_id=in.(3,7).
    val csv = ids.joinToString(",")
    val url = "${hub.baseUrl}/rest/v1/vehicles" +
        "?posting_id=in.($csv)&select=$select"
    return try {
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        hub.client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                ApiResult.HttpError(
                    response.code,
                    "Server error (${response.code})",
                )
            } else {
                // A blank successful body is treated as an empty JSON array, so decoding yields an
                // empty list instead of throwing.
                val parsed = hub.json.decodeFromString(
                    ListSerializer(Vehicle.serializer()),
                    raw.takeIf { it.isNotBlank() } ?: "[]",
                )
                ApiResult.Success(parsed)
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        // Other failures, such as a decode error, come back as HttpError with code -1.
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }
}
