package com.pridaro.lothub.data.model

import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * Vehicle data access: the `vehicles` table over PostgREST plus the Edge Functions
 * that read or edit vehicle records.
 */
class VehiclesRepository(
    private val hub: HubClient,
    /**
     * Source of the caller's access token, forwarded as the Authorization Bearer
     * on the Edge Function calls.
     */
    private val tokenStore: TokenStore,
    /**
     * Usage tracker for successful edits and confirmations (stock number, miles,
     * decode selection, SiriusXM outcome).
     */
    private val activityTracker: ActivityTracker,
) {
    /**
     * Lists one dealer's vehicles, sorted by stock number ascending (PostgREST's default
     * direction). A blank body decodes as an empty list.
     */
    suspend fun fetchVehicles(dealerId: Long): ApiResult<List<Vehicle>> =
        withContext(Dispatchers.IO) {
            // `body` is left out here; [getVehicle] reads it.
            val select = "posting_id,stock_number,vin,ext_color,year,make,model,trim,condition,miles," +
                "selling_price,photo_count,photo_date,thumbnail_url,dealer_id,is_sold,in_stock_date," +
                "first_seen_at,dealer_ready_at,dealer_ready_by,wholesale_at"
            val url = "${hub.baseUrl}/rest/v1/vehicles" +
                "?dealer_id=eq.$dealerId" +
                "&select=$select" +
                "&order=stock_number"
            try {
                val req = Request.Builder().url(url).get().build()
                hub.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // The body is read before the status check, so the connection is always
                        // drained. Its content is only used on success.
                        return@withContext ApiResult.HttpError(resp.code, "Server error (${resp.code})")
                    }
                    // A decode failure is not an IOException. It falls to the generic catch and
                    // becomes HttpError(-1, message).
                    ApiResult.Success(hub.json.decodeFromString(ListSerializer(Vehicle.serializer()), body.ifBlank { "[]" }))
                }
            } catch (e: IOException) {
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                ApiResult.HttpError(-1, e.message ?: "Unexpected error")
            }
        }

    /**
     * Reads one vehicle's full record, including the large `body` column that
     * [fetchVehicles] leaves out. Null when no row matches.
     */
    suspend fun getVehicle(postingId: Long): ApiResult<Vehicle?> = withContext(Dispatchers.IO) {
        val select = "posting_id,stock_number,vin,ext_color,year,make,model,trim,condition,miles," +
            "selling_price,photo_count,photo_date,thumbnail_url,dealer_id,is_sold,in_stock_date," +
            "first_seen_at,dealer_ready_at,dealer_ready_by,wholesale_at,body"
        // `limit=1` keeps a duplicate posting_id from returning more than one row. No match gives
        // Success(null), not an error.
        val url = "${hub.baseUrl}/rest/v1/vehicles?posting_id=eq.$postingId&select=$select&limit=1"
        try {
            val req = Request.Builder().url(url).get().build()
            hub.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext ApiResult.HttpError(resp.code, "Server error (${resp.code})")
                }
                val rows = hub.json.decodeFromString(ListSerializer(Vehicle.serializer()), body.ifBlank { "[]" })
                ApiResult.Success(rows.firstOrNull())
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "Unexpected error")
        }
    }

    /** The store (dealer id) a vehicle belongs to, read through [getVehicle]; null when unknown or unreadable. */
    suspend fun storeDealerId(postingId: Long): Long? = (getVehicle(postingId) as? ApiResult.Success)?.data?.dealerId

    /**
     * Fetches vehicle rows for a known set of posting IDs in one round-trip via
     * PostgREST's `in=` filter. Empty input short-circuits to an empty list
     * without making a request.
     */
    suspend fun fetchByPostingIds(ids: List<Long>): ApiResult<List<Vehicle>> =
        withContext(Dispatchers.IO) {
            // Returning early here keeps an empty `in.()` filter from ever being sent.
            if (ids.isEmpty()) return@withContext ApiResult.Success(emptyList())
            // For example, ids [12, 40] become "12,40", so the filter reads
            // `posting_id=in.(12,40)`.
            val joined = ids.joinToString(",")
            val select = "posting_id,stock_number,vin,ext_color,year,make,model,trim,condition,miles," +
                "selling_price,photo_count,photo_date,thumbnail_url,dealer_id,is_sold,in_stock_date," +
                "first_seen_at,dealer_ready_at,dealer_ready_by,wholesale_at"
            // There is no `order` parameter, so rows come back in server order rather than in the
            // order of `ids`. Ids with no row are simply missing from the result.
            val url = "${hub.baseUrl}/rest/v1/vehicles" +
                "?posting_id=in.($joined)" +
                "&select=$select"
            try {
                val req = Request.Builder().url(url).get().build()
                hub.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        return@withContext ApiResult.HttpError(resp.code, "Server error (${resp.code})")
                    }
                    ApiResult.Success(hub.json.decodeFromString(ListSerializer(Vehicle.serializer()), body.ifBlank { "[]" }))
                }
            } catch (e: IOException) {
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                ApiResult.HttpError(-1, e.message ?: "Unexpected error")
            }
        }

    /**
     * Counts active video clips per vehicle (`posting_id`) for this store, read
     * from `vehicle_video_clips` via PostgREST.
     *
     * Best-effort: any failure (network, HTTP, decode) yields an empty map.
     */
    suspend fun fetchActiveClipCounts(dealerId: Long): ApiResult<Map<Long, Int>> =
        withContext(Dispatchers.IO) {
            val url = "${hub.baseUrl}/rest/v1/vehicle_video_clips" +
                "?dealer_id=eq.$dealerId&status=eq.active&select=posting_id"
            try {
                val req = Request.Builder().url(url).get().build()
                hub.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // The body is not read on failure. The method only ever returns Success,
                        // even for failures.
                        return@withContext ApiResult.Success(emptyMap())
                    }
                    val body = resp.body?.string().orEmpty()
                    val rows = hub.json.decodeFromString(ListSerializer(ClipPostingRow.serializer()), body.ifBlank { "[]" })
                    // Each row is one active clip, so counting by posting_id gives clips per
                    // vehicle. For example, rows for 7, 7 and 9 give {7: 2, 9: 1}. Vehicles with
                    // no active clips are absent from the map rather than mapped to 0.
                    ApiResult.Success(rows.groupingBy { it.postingId }.eachCount())
                }
            } catch (e: Exception) {
                ApiResult.Success(emptyMap()) // best-effort: counts are cosmetic, not load-blocking
            }
        }

    /**
     * POST body for the `autoclip-inventory-sync` Edge Function.
     */
    @Serializable
    private data class SyncStoreRequest(@SerialName("store_id") val storeId: Long)

    /**
     * Asks the `autoclip-inventory-sync` Edge Function to sync the store's
     * inventory, forwarding the caller's JWT. Only the HTTP status is used.
     */
    suspend fun syncStoreFromAutoClip(dealerId: Long): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val token = tokenStore.getAccessToken()
            /**
             * Without a token the call is refused locally with 401, and no request is made.
             */
            if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "No session")

            /**
             * Only the status decides the outcome. The reply body is never read.
             */
            return@withContext try {
                val body = hub.json.encodeToString(SyncStoreRequest.serializer(), SyncStoreRequest(storeId = dealerId))
                val req = Request.Builder()
                    .url("${hub.baseUrl}/functions/v1/autoclip-inventory-sync")
                    .post(body.toRequestBody(JSON_MEDIA))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .build()
                hub.client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        ApiResult.Success(Unit)
                    } else {
                        ApiResult.HttpError(resp.code, "Server error (${resp.code})")
                    }
                }
            } catch (e: IOException) {
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                ApiResult.HttpError(-1, e.message ?: "Unexpected error")
            }
        }

    /**
     * Sends a `set_vehicle_stock_number` action to the sticker-api Edge Function,
     * forwarding the caller's stored JWT as the Authorization Bearer.
     *
     * Returns the decoded `data` as [StockNumberResult] when the reply is
     * `{ok:true, data:...}`; a non-blank [override] is then tracked as a stock edit.
     * Any `error` field or non-2xx status becomes an [ApiResult.HttpError].
     */
    suspend fun setStockNumber(
        postingId: Long,
        override: String?,
    ): ApiResult<StockNumberResult> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 before any body is built or any request is sent.
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        val body = buildJsonObject {
            put("action", "set_vehicle_stock_number")
            put("posting_id", postingId)
            // A null override is written as an explicit JSON null, not left out of the body.
            put("stock_number_override", override)
        }.toString()

        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/sticker-api")
                .post(body.toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                // A body that is unparseable or is not a JSON object leaves `parsed` null. A 2xx
                // reply then fails the `ok` check below.
                val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()

                // Error code reported by the server, if any
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
                // An `error` field fails the call even on a 2xx reply. A non-2xx reply without one
                // is reported as "server_error".
                if (!resp.isSuccessful || errField != null) {
                    return@withContext ApiResult.HttpError(resp.code, errField ?: "server_error")
                }

                // `ok` must be present and true. A missing `ok` is treated as failure, not
                // success.
                val ok = (parsed?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                val dataEl = parsed?.get("data")
                if (!ok || dataEl == null) {
                    return@withContext ApiResult.HttpError(resp.code, "server_error")
                }

                try {
                    val result = hub.json.decodeFromJsonElement(StockNumberResult.serializer(), dataEl)
                    // Track stock edit on success only
                    if (!override.isNullOrBlank()) {
                        activityTracker.track("stock_edit", null, postingId.toString())
                    }
                    ApiResult.Success(result)
                } catch (e: Exception) {
                    // Decode failures carry -1 instead of the HTTP status, which keeps them
                    // distinct from server-reported errors.
                    ApiResult.HttpError(-1, "bad_response")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /**
     * Records whether the dealer confirmed (`xm_confirm`) or skipped (`xm_skip`)
     * SiriusXM activation for a vehicle.
     */
    fun recordXmOutcome(postingId: Long, storeId: Long?, confirmed: Boolean) {
        // A null storeId is passed to the tracker unchanged.
        activityTracker.track(
            if (confirmed) "xm_confirm" else "xm_skip",
            storeId,
            postingId.toString(),
        )
    }

    /**
     * Reads one vehicle's `sirius_xm_activated` flag from PostgREST. Any failure
     * (network, HTTP, decode) yields `Success(false)`.
     */
    suspend fun loadSiriusXmActivated(dealerId: Long?, postingId: Long): ApiResult<Boolean> =
        withContext(Dispatchers.IO) {
            val url = "${hub.baseUrl}/rest/v1/vehicles" +
                "?dealer_id=eq.${dealerId ?: -1L}&posting_id=eq.$postingId" +
                "&select=sirius_xm_activated&limit=1"
            try {
                val req = Request.Builder().url(url).get().build()
                hub.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // Any non-2xx reply reads as "not activated". Callers cannot tell it apart
                        // from a real false.
                        return@withContext ApiResult.Success(false)
                    }
                    val body = resp.body?.string().orEmpty()
                    val rows = hub.json.decodeFromString(ListSerializer(VehicleXmRow.serializer()), body.ifBlank { "[]" })
                    // When no row matches, or the column is null, the result is false.
                    ApiResult.Success(rows.firstOrNull()?.siriusXmActivated ?: false)
                }
            } catch (e: IOException) {
                ApiResult.Success(false)
            } catch (e: Exception) {
                ApiResult.Success(false)
            }
        }

    /**
     * Sets a vehicle's `sirius_xm_activated` flag with a PostgREST PATCH.
     */
    suspend fun setSiriusXmActivated(
        dealerId: Long?,
        postingId: Long,
        activated: Boolean,
    ): ApiResult<Unit> = withContext(Dispatchers.IO) {
        if (dealerId == null) return@withContext ApiResult.HttpError(-1, "Couldn't save the SiriusXM setting.")
        val url = "${hub.baseUrl}/rest/v1/vehicles" +
            "?posting_id=eq.$postingId&dealer_id=eq.$dealerId"
        val body = buildJsonObject { put("sirius_xm_activated", activated) }.toString()
        try {
            val req = Request.Builder()
                .url(url)
                .patch(body.toRequestBody(JSON_MEDIA))
                .header("Prefer", "return=minimal")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) ApiResult.Success(Unit)
                else ApiResult.HttpError(resp.code, "Couldn't save the SiriusXM setting.")
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /**
     * Saves the dealer-entered mileage through the `set_vehicle_miles` RPC.
     * A null [miles] is sent as JSON null. On failure the server's `message`
     * is passed on when present.
     */
    suspend fun setVehicleMiles(postingId: Long, miles: Int?): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("p_posting_id", postingId)
                // A null miles value is written as JSON null, not omitted.
                put("p_miles", miles)
            }.toString()

            try {
                val req = Request.Builder()
                    .url("${hub.baseUrl}/rest/v1/rpc/set_vehicle_miles")
                    .post(body.toRequestBody(JSON_MEDIA))
                    .header("Content-Type", "application/json")
                    .build()
                hub.client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) {
                        // Track miles entry on success only
                        if (miles != null) {
                            // Only a non-null mileage counts as a miles entry. A successful save
                            // of null is not tracked.
                            activityTracker.track("miles_edit", null, postingId.toString())
                        }
                        ApiResult.Success(Unit)
                    } else {
                        // Pass on the server's `message` when it sends one.
                        val raw = resp.body?.string().orEmpty()
                        // A body that is not a JSON object, or has no string `message`, falls back
                        // to the fixed wording.
                        val message = runCatching {
                            val el = hub.json.parseToJsonElement(raw).jsonObject
                            (el["message"] as? JsonPrimitive)?.contentOrNull
                        }.getOrNull()
                        ApiResult.HttpError(resp.code, message ?: "Couldn't save the mileage")
                    }
                }
            } catch (e: IOException) {
                ApiResult.NetworkError(e)
            } catch (e: Exception) {
                ApiResult.HttpError(-1, e.message ?: "unexpected_error")
            }
        }

    /**
     * Calls the `vin-decode` Edge Function's `get_choices` action to fetch the
     * decode choices for the given vehicle; [postingId] is sent in the body.
     *
     * Returns [ApiResult.HttpError] with the server's `error` field on any
     * non-ok response.
     */
    suspend fun getDecodeChoices(postingId: Long): ApiResult<DecodeChoices> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 and no request is made.
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        val body = buildJsonObject {
            put("action", "get_choices")
            put("posting_id", postingId)
        }.toString()

        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/vin-decode")
                .post(body.toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull

                // An `error` field fails the call even on a 2xx reply.
                if (!resp.isSuccessful || errField != null) {
                    return@withContext ApiResult.HttpError(resp.code, errField ?: "server_error")
                }

                val ok = (parsed?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                val dataEl = parsed?.get("data")
                // `ok` must be true and `data` present. Otherwise the call is a server_error
                // carrying the reply's status.
                if (!ok || dataEl == null) {
                    return@withContext ApiResult.HttpError(resp.code, "server_error")
                }

                try {
                    ApiResult.Success(hub.json.decodeFromJsonElement(DecodeChoices.serializer(), dataEl))
                } catch (e: Exception) {
                    // Decode failures carry -1 instead of the HTTP status.
                    ApiResult.HttpError(-1, "bad_response")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /**
     * Re-offers one vehicle to Autoclip via `admin-api`'s
     * `autoclip_resend_vehicle` action, forwarding the caller's JWT.
     */
    suspend fun resendToAutoclip(
        dealerId: Long,
        postingId: Long,
    ): ApiResult<ResendOutcome> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 and no request is made.
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        val body = buildJsonObject {
            put("action", "autoclip_resend_vehicle")
            put("store_id", dealerId)
            put("posting_id", postingId)
        }.toString()
        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/admin-api")
                .post(body.toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
                // A 2xx reply with no `sent` value but an error means the resend
                // is still running.
                val sent = parsed?.get("sent")
                // This check must stay ahead of the general error check below. A 2xx reply that
                // has an `error` but no `sent` value (missing or JSON null) means the resend is
                // still running, so it is reported as StillRunning. Moving it later would turn
                // that case into an HttpError.
                if (resp.isSuccessful && (sent == null || sent is JsonNull) &&
                    errField != null
                ) {
                    return@withContext ApiResult.Success(ResendOutcome.StillRunning)
                }
                if (!resp.isSuccessful || errField != null) {
                    return@withContext ApiResult.HttpError(resp.code, errField ?: "server_error")
                }
                // Anything but a committed `ok` status is a refusal carrying
                // `result.reason`, or `unknown` if that's absent.
                val result = parsed?.get("result") as? JsonObject
                // A missing `result` object leaves status null, which is reported as
                // Refused("unknown").
                val status = (result?.get("status") as? JsonPrimitive)?.contentOrNull
                val committed = (result?.get("committed") as? JsonPrimitive)?.booleanOrNull ?: false
                // A missing or non-boolean `committed` counts as false. So a result with status
                // "ok" but no `committed: true` is still reported as Refused.
                if (status != "ok" || !committed) {
                    val reason = (result?.get("reason") as? JsonPrimitive)?.contentOrNull ?: "unknown"
                    return@withContext ApiResult.Success(ResendOutcome.Refused(reason))
                }
                // A missing or non-integer `new_count` or `delete_count` is reported as 0. For
                // example, `{"status":"ok","committed":true,"new_count":3}` gives Sent(3, 0).
                ApiResult.Success(
                    ResendOutcome.Sent(
                        (result?.get("new_count") as? JsonPrimitive)?.intOrNull ?: 0,
                        (result?.get("delete_count") as? JsonPrimitive)?.intOrNull ?: 0,
                    ),
                )
            }
        } catch (e: Exception) {
            // Every exception lands here as a NetworkError, not only IOException. That includes
            // the IllegalArgumentException thrown when `error` or `sent` is not the expected JSON
            // shape.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Calls the `vin-decode` Edge Function's `set_selection` action to save the
     * dealer's confirmed trim/color choice.
     *
     * Only non-null fields are included in the body. Pass null for any field the
     * dealer didn't change.
     *
     * Returns the saved [DecodeSelectionRow] (`data.selection`) on success.
     */
    suspend fun saveDecodeSelection(
        postingId: Long,
        styleVehicleId: String?,
        styleName: String?,
        trim: String?,
        exteriorColor: String?,
        interiorColor: String?,
    ): ApiResult<DecodeSelectionRow> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 and no request is made.
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        val body = buildJsonObject {
            put("action", "set_selection")
            put("posting_id", postingId)
            // Only emit keys that have a value.
            if (styleVehicleId != null) put("selected_style_vehicle_id", styleVehicleId)
            if (styleName != null) put("selected_style_name", styleName)
            if (trim != null) put("selected_trim", trim)
            if (exteriorColor != null) put("exterior_color", exteriorColor)
            if (interiorColor != null) put("interior_color", interiorColor)
        }.toString()

        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/vin-decode")
                .post(body.toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()
                val errField = (parsed?.get("error") as? JsonPrimitive)?.contentOrNull

                if (!resp.isSuccessful || errField != null) {
                    return@withContext ApiResult.HttpError(resp.code, errField ?: "server_error")
                }

                val ok = (parsed?.get("ok") as? JsonPrimitive)?.booleanOrNull ?: false
                // data.selection is the saved row
                val selectionEl = parsed?.get("data")?.jsonObject?.get("selection")
                if (!ok || selectionEl == null) {
                    return@withContext ApiResult.HttpError(resp.code, "server_error")
                }

                try {
                    val row = hub.json.decodeFromJsonElement(DecodeSelectionRow.serializer(), selectionEl)
                    // Tracking happens only once the saved row has decoded, so a malformed success
                    // reply is not counted.
                    activityTracker.track("decode_confirm", null, postingId.toString())
                    ApiResult.Success(row)
                } catch (e: Exception) {
                    ApiResult.HttpError(-1, "bad_response")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /**
     * POST /functions/v1/create-manual-vehicle. Creates a vehicle from a
     * dealer-entered VIN and/or stock number, forwarding the caller's JWT.
     * On a non-2xx reply the server's `detail` (or `error`) wording is passed on.
     */
    suspend fun createManualVehicle(
        storeDealerId: Long,
        vin: String?,
        stockNumber: String?,
        mileage: Int,
        condition: String?,
    ): ApiResult<ManualVehicleResponse> = withContext(Dispatchers.IO) {
        val token = tokenStore.getAccessToken()
        // Without a token the call returns 401 and no request is made.
        if (token.isNullOrBlank()) return@withContext ApiResult.HttpError(401, "unauthenticated")
        // Null vin/stock_number/condition are sent as explicit JSON nulls.
        val body = buildJsonObject {
            put("store_dealer_id", storeDealerId)
            // Null vin, stock number or condition are written as explicit JSON nulls, while
            // mileage is always a number.
            put("vin", vin)
            put("stock_number", stockNumber)
            put("mileage", mileage)
            put("condition", condition)
        }.toString()

        try {
            val req = Request.Builder()
                .url("${hub.baseUrl}/functions/v1/create-manual-vehicle")
                .post(body.toRequestBody(JSON_MEDIA))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .build()
            hub.client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().ifBlank { "{}" }
                // Error bodies carry detail/error, not ManualVehicleResponse —
                // keep the server's wording (same as setVehicleMiles).
                if (!resp.isSuccessful) {
                    // `detail` is preferred over `error`. If neither is a string, or the body is
                    // not an object, the status code is shown.
                    val parsed = runCatching { hub.json.parseToJsonElement(raw).jsonObject }.getOrNull()
                    val detail = (parsed?.get("detail") as? JsonPrimitive)?.contentOrNull
                        ?: (parsed?.get("error") as? JsonPrimitive)?.contentOrNull
                    return@withContext ApiResult.HttpError(resp.code, detail ?: "Server error (${resp.code})")
                }
                try {
                    // The blank-body fallback of "{}" reaches this decode, so an empty 2xx reply
                    // succeeds or fails depending on the defaults in ManualVehicleResponse.
                    val decoded = hub.json.decodeFromString(ManualVehicleResponse.serializer(), raw)
                    // A 2xx reply with ok:false is still a failure.
                    if (decoded.ok) ApiResult.Success(decoded)
                    else ApiResult.HttpError(resp.code, decoded.detail ?: "server_error")
                } catch (e: Exception) {
                    // A 2xx body that does not match ManualVehicleResponse is reported with -1,
                    // not the reply's status.
                    ApiResult.HttpError(-1, "bad_response")
                }
            }
        } catch (e: IOException) {
            ApiResult.NetworkError(e)
        } catch (e: Exception) {
            ApiResult.HttpError(-1, e.message ?: "unexpected_error")
        }
    }

    /**
     * One active clip row from `vehicle_video_clips`, keyed to the vehicle by
     * `posting_id`.
     */
    @Serializable
    private data class ClipPostingRow(
        @SerialName("posting_id") val postingId: Long,
    )

    private companion object {
        /**
         * Every JSON body in this class is sent with this media type, which declares UTF-8.
         */
        val JSON_MEDIA: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}

/** One vehicle's `sirius_xm_activated` column, as [VehiclesRepository.loadSiriusXmActivated] reads it. */
@Serializable
private data class VehicleXmRow(@SerialName("sirius_xm_activated") val siriusXmActivated: Boolean? = null)
