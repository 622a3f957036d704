// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the RPC and edge functions behind data/model's repositories (mileage and stock-number
// overrides, VIN decode choices, AutoClip sync and resend, manual vehicles, the dealer report
// link, office messages). Function errors are `{error:"<code>"}` (plus `detail` where the app
// shows the server's wording); store rules come from the stub-only `store_members` table.
package com.pridaro.lothub.hub

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `POST /rest/v1/rpc/<name>` served for data/model. */
val MODEL_RPCS: Map<String, HubHandler> = mapOf("set_vehicle_miles" to ::setVehicleMiles)

/** `sticker-api` actions served for data/model (joined to the print queue's STICKER_ACTIONS). */
val STICKER_MODEL_ACTIONS: Map<String, HubHandler> = mapOf("set_vehicle_stock_number" to ::setStockNumber)

/** `admin-api` actions; the function refuses non-admins with 403 `forbidden`. */
val ADMIN_ACTIONS: Map<String, HubHandler> = mapOf(
    "autoclip_resend_vehicle" to ::resendVehicle,
    "list_team_members" to ::listTeamMembers,
    "send_message" to ::sendMessage,
)

/** `POST /functions/v1/<name>` served for data/model. */
val MODEL_FUNCTIONS: Map<String, HubHandler> = mapOf(
    "autoclip-inventory-sync" to ::syncStore,
    "vin-decode" to byAction(mapOf("get_choices" to ::decodeChoices, "set_selection" to ::saveDecodeSelection)),
    "admin-api" to { call -> if (!isAdmin(call)) fnFail(403, "forbidden"); byAction(ADMIN_ACTIONS)(call) },
    "create-manual-vehicle" to ::createManualVehicle,
    "dealer-report" to byAction(mapOf("share_link" to ::shareLink)),
)

/** A second resend of one car within this time finds the first still running. */
private val RESEND_RUNNING: Duration = Duration.ofSeconds(60)
private val STOCK_NUMBER = Regex("^[A-Za-z0-9 #_.-]{1,40}$")
private val VIN = Regex("^[A-HJ-NPR-Z0-9]{17}$")
private val DECODE_FIELDS = listOf("selected_style_vehicle_id", "selected_style_name", "selected_trim", "exterior_color", "interior_color")

// ---- set_vehicle_miles(p_posting_id, p_miles): the mileage override; null gives the feed's mileage back ----

private fun setVehicleMiles(call: HubCall): HubReply {
    val args = call.request.json() as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json")
    val i = vehicleIndex(call, args["p_posting_id"]) ?: fail(400, "P0002", "Vehicle not found")
    val v = call.tables.rows("vehicles")[i]
    if (!isMember(call, v["dealer_id"])) fail(403, "42501", "You are not assigned to this vehicle's store")
    val miles = args["p_miles"].takeUnless { it.isNull() }?.let {
        it.text()?.toIntOrNull() ?: fail(400, "22P02", "invalid input syntax for type integer: \"$it\"")
    }
    if (miles != null && miles < 0) fail(400, "P0001", "Mileage can't be negative")
    val feed = v["feed_miles"] ?: v["miles"] ?: JsonNull
    patch(call, "vehicles", i, "feed_miles" to feed, "miles_override" to JsonPrimitive(miles), "miles" to (miles?.let(::JsonPrimitive) ?: feed))
    return HubReply(204)
}

// ---- sticker-api · set_vehicle_stock_number: the stock-number override; blank or null resets it ----

private fun setStockNumber(call: HubCall): HubReply {
    val b = body(call)
    val raw = b["stock_number_override"]
    if (!raw.isNull() && (raw as? JsonPrimitive)?.isString != true) fnFail(400, "bad_request")
    val override = raw.text()?.trim()?.ifEmpty { null }
    if (override != null && !STOCK_NUMBER.matches(override)) fnFail(400, "bad_request")
    val i = vehicleIndex(call, b["posting_id"]) ?: fnFail(404, "vehicle_not_found")
    val v = call.tables.rows("vehicles")[i]
    if (!isMember(call, v["dealer_id"])) fnFail(403, "forbidden")
    val feed = v["feed_stock_number"] ?: v["stock_number"] ?: JsonNull
    val effective = override?.let(::JsonPrimitive) ?: feed
    patch(call, "vehicles", i, "feed_stock_number" to feed, "stock_number_override" to JsonPrimitive(override), "stock_number" to effective)
    return ok(buildJsonObject {
        put("posting_id", v["posting_id"]!!)
        put("stock_number", effective)
        put("stock_number_override", override)
    })
}

// ---- autoclip-inventory-sync {store_id}: stamps the store's enabled AutoClip feeds as synced ----

private fun syncStore(call: HubCall): HubReply {
    val storeId = body(call)["store_id"]
    val store = call.tables.rows("stores").firstOrNull { same(it["dealer_id"], storeId) } ?: fnFail(404, "store_not_found")
    if (!isMember(call, store["dealer_id"])) fnFail(403, "forbidden")
    val configs = call.tables.rows("store_autoclip_config")
    val feeds = configs.indices.filter { autoclipFeed(configs[it], storeId) }
    feeds.forEach { patch(call, "store_autoclip_config", it, "last_synced_at" to JsonPrimitive(nowIso())) }
    return jsonReply(200, buildJsonObject {
        put("ok", true)
        put("synced", feeds.isNotEmpty())
        put("vehicles", call.tables.rows("vehicles").count { same(it["dealer_id"], storeId) })
    })
}

// ---- vin-decode · get_choices / set_selection, from the stub-only vehicle_decodes and vehicle_decode_selections ----

private fun decodeChoices(call: HubCall): HubReply {
    val postingId = decodableVehicle(call)
    val decode = call.tables.rows("vehicle_decodes").firstOrNull { same(it["posting_id"], postingId) }
        ?: return ok(buildJsonObject { put("decoded", false) })
    val selection = call.tables.rows("vehicle_decode_selections").firstOrNull { same(it["posting_id"], postingId) }
    return ok(JsonObject(decode - "posting_id" + mapOf(
        "decoded" to JsonPrimitive(true),
        "current_selection" to (selection?.let { JsonObject(it - "posting_id") } ?: JsonNull),
    )))
}

/** Stores the fields sent (the others keep their saved value); a trim or a colour is required. */
private fun saveDecodeSelection(call: HubCall): HubReply {
    val postingId = decodableVehicle(call)
    val b = body(call)
    val sent = DECODE_FIELDS.mapNotNull { f -> b[f].text()?.trim()?.takeIf { it.isNotEmpty() }?.let { f to JsonPrimitive(it) } }.toMap()
    if (sent.keys.none { it in DECODE_FIELDS.drop(2) }) fnFail(400, "bad_request")
    val rows = call.tables.rows("vehicle_decode_selections")
    val i = rows.indexOfFirst { same(it["posting_id"], postingId) }
    val saved = JsonObject(DECODE_FIELDS.associateWith { rows.getOrNull(i)?.get(it) ?: JsonNull } + sent)
    if (i >= 0) rows[i] = JsonObject(mapOf("posting_id" to postingId) + saved) else rows += JsonObject(mapOf("posting_id" to postingId) + saved)
    return ok(buildJsonObject { put("selection", saved) })
}

/** The posting id of the request's vehicle, which must exist and be in one of the caller's stores. */
private fun decodableVehicle(call: HubCall): JsonElement {
    val i = vehicleIndex(call, body(call)["posting_id"]) ?: fnFail(404, "vehicle_not_found")
    val v = call.tables.rows("vehicles")[i]
    if (!isMember(call, v["dealer_id"])) fnFail(403, "forbidden")
    return v["posting_id"]!!
}

// ---- admin-api ----

/**
 * Re-offers a car's listing photos to AutoClip: refused when the store has no enabled AutoClip
 * feed or the car has no photos; `delete_count` is what the previous resend left at AutoClip.
 */
private fun resendVehicle(call: HubCall): HubReply {
    val b = body(call)
    val i = vehicleIndex(call, b["posting_id"])?.takeIf { same(call.tables.rows("vehicles")[it]["dealer_id"], b["store_id"]) }
        ?: fnFail(404, "vehicle_not_found")
    val v = call.tables.rows("vehicles")[i]
    fun refused(reason: String) = jsonReply(200, buildJsonObject {
        put("sent", false)
        put("result", buildJsonObject { put("status", "refused"); put("committed", false); put("reason", reason) })
    })
    if (call.tables.rows("store_autoclip_config").none { autoclipFeed(it, v["dealer_id"]) }) return refused("store_not_connected")
    val photos = v["photo_count"].text()?.toIntOrNull() ?: 0
    if (photos == 0) return refused("no_photos")
    val last = v["autoclip_resent_at"].text()?.let(::instantOf)
    if (last != null && Duration.between(last, Instant.now()) < RESEND_RUNNING) {
        return jsonReply(200, buildJsonObject { put("error", "resend_running") })
    }
    val before = v["autoclip_photo_count"].text()?.toIntOrNull() ?: 0
    patch(call, "vehicles", i, "autoclip_resent_at" to JsonPrimitive(nowIso()), "autoclip_photo_count" to JsonPrimitive(photos))
    return jsonReply(200, buildJsonObject {
        put("sent", true)
        put("result", buildJsonObject {
            put("status", "ok"); put("committed", true); put("new_count", photos); put("delete_count", before)
        })
    })
}

/** Every profile as a team member, by name. */
private fun listTeamMembers(call: HubCall): HubReply = ok(JsonArray(
    call.tables.rows("profiles").sortedBy { it["full_name"].text().orEmpty() }.map {
        buildJsonObject {
            put("user_id", it["id"] ?: JsonNull)
            put("full_name", it["full_name"] ?: JsonNull)
            put("role", it["role"] ?: JsonNull)
            put("active", it["active"].text() == "true")
        }
    },
))

/** Inserts a photographer_messages row from the caller (name from their profile) to an active team member. */
private fun sendMessage(call: HubCall): HubReply {
    val b = body(call)
    val text = b["body"].text()?.trim().orEmpty()
    if (text.isEmpty() || text.length > 1000) fnFail(400, "bad_request")
    val to = call.tables.rows("profiles").firstOrNull { same(it["id"], b["to_user_id"]) && it["active"].text() == "true" }
        ?: fnFail(404, "recipient_not_found")
    val row = call.tables.withDefaults("photographer_messages", buildJsonObject {
        put("to_user_id", to["id"]!!)
        put("sent_by", call.userId)
        put("sent_by_name", profile(call)?.get("full_name") ?: JsonNull)
        put("body", text)
        put("acknowledged_at", JsonNull)
    })
    call.tables.rows("photographer_messages") += row
    return ok(buildJsonObject { put("id", row["id"]!!) })
}

// ---- create-manual-vehicle: bad input 400 {detail}, 403 outside the caller's stores, a VIN already in the store is not added twice ----

private fun createManualVehicle(call: HubCall): HubReply {
    val b = body(call)
    val storeId = b["store_dealer_id"].text()?.toLongOrNull() ?: fnFail(400, "bad_request", "Choose a store.")
    val vin = b["vin"].text()?.trim()?.uppercase()?.ifEmpty { null }
    val stock = b["stock_number"].text()?.trim()?.ifEmpty { null }
    val mileage = b["mileage"].text()?.toIntOrNull() ?: fnFail(400, "bad_request", "Enter the mileage.")
    val condition = b["condition"].text()
    when {
        vin == null && stock == null -> fnFail(400, "bad_request", "Enter a VIN or a stock number.")
        vin != null && !VIN.matches(vin) -> fnFail(400, "bad_request", "A VIN is 17 letters and digits, without I, O or Q.")
        stock != null && !STOCK_NUMBER.matches(stock) -> fnFail(400, "bad_request", "That stock number isn't valid.")
        mileage !in 0..9_999_999 -> fnFail(400, "bad_request", "Mileage must be between 0 and 9,999,999.")
        condition != null && condition !in setOf("new", "used") -> fnFail(400, "bad_request", "Condition must be new or used.")
    }
    if (!isMember(call, JsonPrimitive(storeId))) fnFail(403, "forbidden", "You are not assigned to this store.")
    val vehicles = call.tables.rows("vehicles")
    vehicles.firstOrNull { vin != null && same(it["dealer_id"], JsonPrimitive(storeId)) && it["vin"].text().equals(vin, ignoreCase = true) }
        ?.let { return manualReply(created = false, it) }
    val row = call.tables.withDefaults("vehicles", buildJsonObject {
        put("posting_id", (vehicles.mapNotNull { it["posting_id"].text()?.toLongOrNull() }.maxOrNull() ?: 0) + 1)
        put("dealer_id", storeId)
        put("stock_number", stock)
        put("vin", vin)
        put("miles", mileage)
        put("condition", condition)
        put("is_manual_add", true)
        put("photo_count", 0)
        put("in_stock_date", LocalDate.now(ZoneOffset.UTC).toString())
        put("first_seen_at", nowIso())
    })
    vehicles += row
    return manualReply(created = true, row)
}

private fun manualReply(created: Boolean, v: JsonObject) = jsonReply(200, buildJsonObject {
    put("ok", true)
    put("created", created)
    put("already_in_inventory", !created)
    put("vehicle", JsonObject(listOf("posting_id", "dealer_id", "vin", "stock_number", "miles", "year", "make", "model", "trim", "is_manual_add", "photo_count")
        .associateWith { v[it] ?: JsonNull }))
})

// ---- dealer-report · share_link: the store's report page, from the stub-only store_report_links ----

private fun shareLink(call: HubCall): HubReply {
    val dealerId = body(call)["dealer_id"]
    if (!isMember(call, dealerId)) fnFail(403, "forbidden")
    val token = call.tables.rows("store_report_links").firstOrNull { same(it["dealer_id"], dealerId) }?.get("token").text()
        ?: fnFail(404, "no_link")
    return jsonReply(200, buildJsonObject { put("link", buildJsonObject { put("url", "${call.request.baseUrl}/reports/$token?v=1") }) })
}

// ---- helpers ----

/** Dispatches on the body's `action`; an unknown one is 400 `unknown_action`. */
private fun byAction(actions: Map<String, HubHandler>): HubHandler = { call ->
    (actions[body(call)["action"].text()] ?: fnFail(400, "unknown_action"))(call)
}

private fun body(call: HubCall): JsonObject = call.request.json() as? JsonObject ?: fnFail(400, "bad_request")

private fun ok(data: JsonElement) = jsonReply(200, buildJsonObject { put("ok", true); put("data", data) })

private fun fnFail(status: Int, code: String, detail: String? = null): Nothing =
    throw HubError(jsonReply(status, buildJsonObject { put("error", code); if (detail != null) put("detail", detail) }))

/** Two JSON scalars holding the same value (`1001` and `"1001"` alike); never for null. */
private fun same(a: JsonElement?, b: JsonElement?): Boolean = compareJson(a, b, numeric = true) == 0

private fun vehicleIndex(call: HubCall, postingId: JsonElement?): Int? =
    call.tables.rows("vehicles").indexOfFirst { same(it["posting_id"], postingId) }.takeIf { it >= 0 }

private fun profile(call: HubCall): JsonObject? = call.tables.rows("profiles").firstOrNull { it["id"].text() == call.userId }

private fun isAdmin(call: HubCall) = profile(call)?.get("role").text() == "admin"

private fun isMember(call: HubCall, dealerId: JsonElement?): Boolean =
    call.tables.rows("store_members").any { it["user_id"].text() == call.userId && same(it["dealer_id"], dealerId) }

private fun autoclipFeed(config: JsonObject, storeId: JsonElement?): Boolean =
    same(config["store_id"], storeId) && config["enabled"].text() == "true" && !config["autoclip_dealer_id"].isNull()

private fun patch(call: HubCall, table: String, i: Int, vararg changes: Pair<String, JsonElement>) {
    val rows = call.tables.rows(table)
    rows[i] = JsonObject(rows[i] + changes)
}
