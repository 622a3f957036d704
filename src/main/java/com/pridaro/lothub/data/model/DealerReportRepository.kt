package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests a dealer report share link from the hub's `dealer-report` edge
 * function with `action: "share_link"`.
 */
class DealerReportRepository(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
) {
    /**
     * Fetch the report share link for a dealer.
     *
     * Returns the report URL (`link.url`) on success, or a
     * [ApiResult.HttpError] whose `message` is an error code
     * (`no_link`, `unauthenticated`, the server's `error` value, …).
     */
    suspend fun shareLink(dealerId: Long): ApiResult<String> =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getAccessToken()
            // No token means no request is sent.
            if (token.isNullOrBlank()) {
                return@withContext ApiResult.HttpError(401, "unauthenticated")
            }
            val payload = buildJsonObject {
                put("action", "share_link")
                put("dealer_id", dealerId)
            }.toString()
            try {
                val req = Request.Builder()
                    .url("${hub.baseUrl}/functions/v1/dealer-report")
                    .post(payload.toRequestBody(JSON_MEDIA))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .build()
                // Blocking execute is why this runs on Dispatchers.IO; use closes the response on
                // every path.
                hub.client.newCall(req).execute().use { resp ->
                    val bodyText = resp.body?.string().orEmpty().ifBlank { "{}" }
                    // A body that is not a JSON object gives a null root: a 2xx reply then becomes
                    // no_link, any other reply server_error.
                    val root = runCatching { hub.json.parseToJsonElement(bodyText).jsonObject }.getOrNull()
                    // A 2xx response can still carry an `error` field, so check it
                    // before reading link.url.
                    val errorCode = (root?.get("error") as? JsonPrimitive)?.contentOrNull
                    if (resp.isSuccessful && errorCode == null) {
                        val url = ((root?.get("link"))?.jsonObject?.get("url") as? JsonPrimitive)
                            ?.contentOrNull
                        // A 2xx reply without a non-blank link.url is reported as 404 no_link.
                        if (url.isNullOrBlank()) ApiResult.HttpError(404, NO_LINK) else ApiResult.Success(url)
                    } else {
                        // The message carries the backend's error code verbatim,
                        // falling back to "server_error" when there is none.
                        ApiResult.HttpError(resp.code, errorCode ?: "server_error")
                    }
                }
            } catch (e: IOException) {
                // Must stay before the generic catch so transport failures surface as
                // NetworkError.
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                // Reached when link is present but not an object, among other failures; code -1 is
                // not an HTTP status.
                ApiResult.HttpError(-1, e.message ?: "unexpected_error")
            }
        }

    companion object {
        const val NO_LINK = "no_link"
        private val JSON_MEDIA = "application/json".toMediaType()
    }
}
