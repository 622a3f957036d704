/*
 * Sends billing actions to one server function and reads pending visits from a REST table. Each
 * public action method builds a params object and passes it, with a serializer, to call. call
 * hands it to callRaw, which adds the action name, posts it with the stored bearer token and
 * unwraps the server envelope into an ApiResult; call then decodes the data. removeCharge uses
 * callRaw directly and skips decoding. The two visit queries read the REST endpoint with
 * sessionIdentity's userId and turn any failure into an empty list or zero. All network work runs
 * on Dispatchers.IO.
 */
package com.pridaro.lothub.data.billing

import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads/writes billing through the `billing-api` Edge Function.
 *
 *   list_available_charges  { store_id, posting_id, vin? }  -> [AvailableCharge]
 *   toggle_charge           { store_id, posting_id, vin?, billable_item_id, on }
 *   list_visit              { store_id, visit_day? }        -> VisitSummary
 *   remove_charge           { charge_id }
 *   approve_visit           { store_id, visit_day? }
 */
class BillingRepository(
    private val hub: HubClient,
    private val tokenStore: TokenStore,
    private val sessionIdentity: SessionIdentity? = null,
) {

    suspend fun listAvailableCharges(
        dealerId: Long,
        postingId: Long,
        vin: String?,
    ): ApiResult<List<AvailableCharge>> = call(
        action = "list_available_charges",
        params = buildJsonObject {
            // dealerId goes out as a JSON number under store_id, while postingId on the next line
            // is sent as a string.
            put("store_id", dealerId)
            put("posting_id", postingId.toString())
            // When vin is null the key is left out entirely rather than sent as JSON null.
            if (vin != null) put("vin", vin)
        },
        serializer = ListSerializer(AvailableCharge.serializer()),
    )

    suspend fun toggleCharge(
        dealerId: Long,
        postingId: Long,
        vin: String?,
        billableItemId: String,
        on: Boolean,
    ): ApiResult<ToggleResult> = call(
        action = "toggle_charge",
        params = buildJsonObject {
            put("store_id", dealerId)
            put("posting_id", postingId.toString())
            if (vin != null) put("vin", vin)
            put("billable_item_id", billableItemId)
            // on is written as a JSON boolean, not a string.
            put("on", on)
        },
        serializer = ToggleResult.serializer(),
    )

    suspend fun listVisit(dealerId: Long, visitDay: String? = null): ApiResult<VisitSummary> =
        call(
            action = "list_visit",
            params = buildJsonObject {
                put("store_id", dealerId)
                // visitDay is passed through as given, with no format check here.
                if (visitDay != null) put("visit_day", visitDay)
            },
            serializer = VisitSummary.serializer(),
        )

    /**
     * Removes a charge. The response data is not decoded; success maps to `Unit`.
     */
    suspend fun removeCharge(chargeId: String): ApiResult<Unit> {
        // Through callRaw the body becomes, for example,
        // {"action":"remove_charge","charge_id":"c1"}.
        val params = buildJsonObject { put("charge_id", chargeId) }
        // Only Success is remapped to Unit; error results are returned as the same object.
        return when (val r = callRaw("remove_charge", params)) {
            is ApiResult.Success -> ApiResult.Success(Unit)
            is ApiResult.HttpError, is ApiResult.NetworkError -> r
        }
    }

    /**
     * Approve a visit day. `visit_day` is sent only when given.
     */
    suspend fun approveVisit(dealerId: Long, visitDay: String? = null): ApiResult<ApproveResult> =
        call(
            action = "approve_visit",
            params = buildJsonObject {
                put("store_id", dealerId)
                if (visitDay != null) put("visit_day", visitDay)
            },
            serializer = ApproveResult.serializer(),
        )

    /**
     * Shared path for every action whose data is decoded; errors from callRaw pass through
     * untouched.
     */
    private suspend fun <T> call(
        action: String,
        params: JsonObject,
        serializer: KSerializer<T>,
    ): ApiResult<T> {
        return when (val r = callRaw(action, params)) {
            is ApiResult.Success -> try {
                // r.data is JsonNull when the envelope had no data field, so a list or object
                // serializer fails here and lands in the catch.
                ApiResult.Success(hub.json.decodeFromJsonElement(serializer, r.data))
            } catch (e: Exception) {
                // The status -1 marks a local decoding failure rather than a real HTTP code; the
                // exception itself is dropped.
                ApiResult.HttpError(-1, "bad_response")
            }
            is ApiResult.HttpError, is ApiResult.NetworkError -> r
        }
    }

    /**
     * Posts `{ action, ...params }` to the Edge Function.
     * Server envelope: `{ ok: true, data }` / `{ error }`.
     */
    private suspend fun callRaw(action: String, params: JsonObject): ApiResult<JsonElement> =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getAccessToken()
            // With no token, no request is made and a synthetic 401 is returned.
            if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
            val payload = buildJsonObject {
                put("action", action)
                // Params are copied after the action key, so a param named "action" would replace
                // it. For example, listVisit(7) sends {"action":"list_visit","store_id":7}.
                for ((k, v) in params) put(k, v)
            }.toString()
            try {
                val req = Request.Builder()
                    .url("${hub.baseUrl}/functions/v1/billing-api")
                    .post(payload.toRequestBody(JSON_MEDIA))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .build()
                hub.client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string().orEmpty().ifBlank { "{}" }
                    // Invalid JSON, or JSON that is not an object, leaves env null instead of
                    // throwing.
                    val env = runCatching { hub.json.parseToJsonElement(text).jsonObject }.getOrNull()
                    val err = (env?.get("error") as? JsonPrimitive)?.contentOrNull
                    // A string error wins even on a 2xx status. For example, 200 with
                    // {"error":"forbidden"} gives HttpError(200, "forbidden"). A non-string error
                    // value is ignored here.
                    if (!resp.isSuccessful || err != null) {
                        ApiResult.HttpError(resp.code, err ?: "server_error")
                    } else {
                        // A missing or non-boolean ok counts as false.
                        val ok = (env?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                        if (!ok) ApiResult.HttpError(resp.code, "server_error")
                        else ApiResult.Success(env?.get("data") ?: JsonNull)
                    }
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception so that network failures stay
                // distinguishable.
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                // Other failures, such as a malformed URL built from baseUrl, become HttpError
                // with status -1.
                ApiResult.HttpError(-1, e.message ?: "unexpected_error")
            }
        }

    /**
     * Pending visits of the current rep, newest first (at most 50).
     * Best-effort: empty on any failure.
     */
    suspend fun myOpenVisits(): List<OpenVisit> = withContext(Dispatchers.IO) {
        // Without a session identity, no request is made.
        val me = sessionIdentity?.userId ?: return@withContext emptyList()
        try {
            // stores(dealer_name) asks for the related store as a nested object, which is read
            // below as dealerName.
            val url = "${hub.baseUrl}/rest/v1/billing_visits" +
                "?rep_id=eq.$me&status=eq.pending" +
                "&select=store_id,visit_day,charge_count,stores(dealer_name)" +
                "&order=visit_day.desc&limit=50"
            // Unlike callRaw, this request sets no Authorization header.
            val req = Request.Builder().url(url).get().build()
            hub.client.newCall(req).execute().use { resp ->
                val text = resp.body?.string() ?: return@use emptyList()
                if (!resp.isSuccessful || text.isBlank()) return@use emptyList()
                // An error object or any other non-array reply yields an empty list.
                val arr = hub.json.parseToJsonElement(text) as? JsonArray ?: return@use emptyList()
                // Rows that are not objects, or whose store_id does not parse as a Long, are
                // dropped. Both 12 and "12" parse, because contentOrNull returns "12".
                arr.mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    // A blank dealer name becomes null, a missing visit_day becomes "" and a
                    // missing or non-numeric charge_count becomes 0.
                    OpenVisit(
                        dealerId = (o["store_id"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
                            ?: return@mapNotNull null,
                        dealerName = ((o["stores"] as? JsonObject)?.get("dealer_name") as? JsonPrimitive)
                            ?.contentOrNull?.takeIf { it.isNotBlank() },
                        visitDay = (o["visit_day"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                        chargeCount = (o["charge_count"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 0,
                    )
                }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Pending visit count for the current rep, read from the Content-Range header of a
     * `Prefer: count=exact` HEAD request. Best-effort: 0 on any failure.
     */
    suspend fun myUnapprovedVisitCount(): Int = withContext(Dispatchers.IO) {
        // Same identity guard as myOpenVisits; here it yields 0.
        val me = sessionIdentity?.userId ?: return@withContext 0
        try {
            val url = "${hub.baseUrl}/rest/v1/billing_visits" +
                "?rep_id=eq.$me&status=eq.pending&select=id"
            val req = Request.Builder()
                .url(url)
                .head()
                .header("Prefer", "count=exact")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use 0
                // The total is whatever follows the slash in Content-Range.
                val total = resp.header("Content-Range")
                    ?.substringAfter('/')
                    ?.trim()
                    ?.toIntOrNull()
                total ?: 0
            }
        } catch (e: Exception) {
            0
        }
    }

    /**
     * The media type is parsed once and reused for every callRaw body.
     */
    private companion object {
        val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
