// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the print side of the sticker-api edge function — a car's printable documents ("tickets") and
// each document rendered to HTML from the stub-only tables sticker_templates and
// buyers_guide_options (seed-print.json).
package com.pridaro.lothub.hub

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** sticker-api actions by name; other parts of the stand-in may add theirs to this map. */
val STICKER_ACTIONS: Map<String, HubHandler> = mapOf(
    "enqueue_vehicle" to { call -> stickerOk(ticket(call.tables, vehicleOf(call.tables, call.body()["posting_id"]))) },
    "request_tickets" to ::requestTickets,
    "render_document" to ::renderDocument,
) + STICKER_MODEL_ACTIONS

val PRINT_FUNCTIONS: Map<String, HubHandler> = mapOf(
    "sticker-api" to { call ->
        val action = call.body()["action"].text()
        STICKER_ACTIONS[action]?.invoke(call) ?: stickerError(400, "bad_request")
    },
)

private fun HubCall.body(): JsonObject = request.json() as? JsonObject ?: stickerError(400, "bad_request")

fun stickerOk(data: JsonElement) = jsonReply(200, buildJsonObject { put("ok", true); put("data", data) })

/** The edge functions' failure envelope `{error:"<code>"}`. */
fun stickerError(status: Int, code: String): Nothing = throw HubError(jsonReply(status, buildJsonObject { put("error", code) }))

private fun vehicleOf(tables: Tables, postingId: JsonElement?): JsonObject =
    tables.rows("vehicles").firstOrNull { compareJson(it["posting_id"], postingId) == 0 } ?: stickerError(404, "vehicle_not_found")

/** The cars' tickets; every car must belong to `store_id`. */
private fun requestTickets(call: HubCall): HubReply {
    val body = call.body()
    val ids = body["posting_ids"] as? JsonArray ?: stickerError(400, "bad_request")
    return stickerOk(JsonArray(ids.map { id ->
        vehicleOf(call.tables, id).also { if (compareJson(it["dealer_id"], body["store_id"]) != 0) stickerError(404, "vehicle_not_found") }
            .let { ticket(call.tables, it) }
    }))
}

/**
 * What can be printed for a car: the store's first window sticker (the others are options), for
 * a car that is not new every Buyers Guide template with the warranty options and the one picked
 * by mileage, and for a car with an MSRP the store's addendum label.
 */
private fun ticket(tables: Tables, v: JsonObject): JsonObject = buildJsonObject {
    val stickers = templates(tables, v, "window_sticker")
    val used = v["condition"].text() != "new"
    put("vin", v["vin"] ?: JsonNull)
    put("posting_id", v["posting_id"]!!)
    put("title", listOf("year", "make", "model", "trim").mapNotNull { v[it].text() }.joinToString(" "))
    put("miles", v["miles"] ?: JsonNull)
    val docs = stickers.take(1) + (if (used) templates(tables, v, "buyers_guide") else emptyList()) +
        (if (v["msrp"].isNull()) emptyList() else templates(tables, v, "addendum").take(1))
    put("documents", JsonArray(docs.map { t -> buildJsonObject { put("template_id", t["id"]!!); put("name", t["name"]!!); put("doc_type", t["doc_type"]!!) } }))
    put("buyers_guide_options", if (used) JsonArray(guideOptions(tables).map { idName(it) }) else JsonArray(emptyList()))
    put("auto_resolved_guide", if (used) autoGuide(tables, v)?.let { idName(it) } ?: JsonNull else JsonNull)
    put("window_sticker_options", JsonArray(stickers.map { idName(it) }))
}

private fun idName(row: JsonObject) = buildJsonObject { put("id", row["id"]!!); put("name", row["name"]!!) }

/** The templates of [docType] the car's store may use (its own and the shared ones), by `sort`. */
private fun templates(tables: Tables, v: JsonObject, docType: String): List<JsonObject> =
    tables.rows("sticker_templates")
        .filter { it["doc_type"].text() == docType && (it["store_id"].isNull() || compareJson(it["store_id"], v["dealer_id"]) == 0) }
        .sortedBy { it["sort"].text()?.toIntOrNull() ?: 0 }

private fun guideOptions(tables: Tables) = tables.rows("buyers_guide_options").sortedBy { it["sort"].text()?.toIntOrNull() ?: 0 }

/** The first warranty option whose `max_miles` (none = any) covers the car's miles; none when the miles are unknown. */
private fun autoGuide(tables: Tables, v: JsonObject): JsonObject? {
    val miles = v["miles"].text()?.toLongOrNull() ?: return null
    return guideOptions(tables).firstOrNull { o -> o["max_miles"].text()?.toLongOrNull()?.let { miles <= it } ?: true }
}

/**
 * One document as HTML: the template's `{{field}}`s filled from the car (the effective stock
 * number), the warranty option and, for an addendum, the current captured addendum, which must
 * exist (`no_addendum`) and still match the car's MSRP (`msrp_changed`). `decode_version` changes
 * whenever anything printed changes.
 */
private fun renderDocument(call: HubCall): HubReply {
    val body = call.body()
    val t = call.tables
    val v = vehicleOf(t, body["posting_id"])
    val docType = body["doc_type"].text()
    val template = templates(t, v, docType ?: "").firstOrNull { it["id"].text() == body["template_id"].text() }
        ?: stickerError(404, "template_not_found")
    val fields = HashMap<String, String>()
    listOf("vin", "year", "make", "model", "trim", "ext_color", "miles", "selling_price", "msrp").forEach { fields[it] = v[it].text().orEmpty() }
    fields["stock_number"] = v["stock_number_override"].text() ?: v["stock_number"].text().orEmpty()
    fields["background"] = if (body["background"].text() == "false") "" else template["background"].text().orEmpty()
    var addendum: JsonObject? = null
    when (docType) {
        "buyers_guide" -> {
            val chosen = body["buyers_guide_template_id"].text()
            val option = if (chosen != null) guideOptions(t).firstOrNull { it["id"].text() == chosen } ?: stickerError(404, "guide_not_found")
            else autoGuide(t, v) ?: stickerError(409, "no_guide")
            fields["guide"] = option["name"].text().orEmpty()
        }
        "addendum" -> {
            val a = t.rows("vehicle_addendums").firstOrNull {
                it["status"].text() == "current" && compareJson(it["posting_id"], v["posting_id"]) == 0 && compareJson(it["dealer_id"], v["dealer_id"]) == 0
            } ?: stickerError(409, "no_addendum")
            if (compareJson(a["msrp"], v["msrp"], numeric = true) != 0) stickerError(409, "msrp_changed")
            fields["lines"] = t.rows("vehicle_addendum_lines").filter { it["addendum_id"].text() == a["id"].text() }
                .sortedBy { it["position"].text()?.toIntOrNull() ?: 0 }
                .joinToString("") { "<li>${it["name"].text()} ${it["price"].text()}</li>" }
            fields["final_price"] = a["final_price"].text().orEmpty()
            addendum = a
        }
    }
    val html = Regex("\\{\\{(\\w+)}}").replace(template["html"].text().orEmpty()) { fields[it.groupValues[1]].orEmpty() }
    val printed = listOf(v, template, addendum, t.rows("vehicle_decode_selections").firstOrNull { compareJson(it["posting_id"], v["posting_id"]) == 0 })
    val version = MessageDigest.getInstance("SHA-256").digest(printed.toString().toByteArray())
        .joinToString("") { "%02x".format(it) }.take(16)
    return stickerOk(buildJsonObject { put("html", html); put("decode_version", version) })
}
