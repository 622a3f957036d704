// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the `billing-api` edge function: a rep's billing visit per store and day, its charges per car,
// and its approval. Envelope `{ok:true, data}`, refusals `{error:"<code>"}` (server-api.md §4).
package com.pridaro.lothub.hub

import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `POST /functions/v1/billing-api`, joined into FUNCTION_HANDLERS. */
val BILLING_FUNCTIONS: Map<String, HubHandler> = mapOf("billing-api" to { call -> BillingApi(call).answer() })

private class BillingApi(call: HubCall) {
    private val t = call.tables
    private val me = call.userId!!
    private val body = call.request.json() as? JsonObject ?: refuse(400, "bad_request")

    fun answer(): HubReply = ok(
        when (body["action"].text()) {
            "list_available_charges" -> availableCharges()
            "toggle_charge" -> toggle()
            "list_visit" -> visitSummary()
            "remove_charge" -> removeCharge()
            "approve_visit" -> approve()
            else -> refuse(400, "unknown_action")
        },
    )

    /** The store's items that apply to the car, each `is_on` when today's visit charges it for that car. */
    private fun availableCharges(): JsonElement {
        val store = store()
        val posting = posting()
        val visit = visit(store, today())
        return JsonArray(items(store, condition(posting)).map { item ->
            buildJsonObject {
                put("billable_item_id", item["id"]!!)
                put("name", item["name"]!!)
                put("unit_price", moneyNumber(item["unit_price"]))
                put("applies_to", item["applies_to"] ?: JsonNull)
                put("vehicle_class", item["vehicle_class"] ?: JsonNull)
                put("is_on", visit != null && charge(visit, posting, item["id"].text()) != null)
            }
        })
    }

    /** Puts the charge on today's visit (opening it) or takes it off; an approved or void visit is refused. */
    private fun toggle(): JsonElement {
        val store = store()
        val posting = posting()
        val itemId = body["billable_item_id"].text() ?: refuse(400, "bad_request")
        val on = body["on"].text()?.toBooleanStrictOrNull() ?: refuse(400, "bad_request")
        val item = items(store, condition(posting)).firstOrNull { it["id"].text() == itemId } ?: refuse(422, "item_not_applicable")
        var visit = visit(store, today())
        visit?.let(::writable)
        if (on && visit == null) {
            visit = t.withDefaults("billing_visits", buildJsonObject {
                put("store_id", store)
                put("rep_id", me)
                put("visit_day", today())
            })
            t.rows("billing_visits") += visit
        }
        if (visit != null) {
            val charge = charge(visit, posting, itemId)
            if (on && charge == null) {
                val car = t.rows("vehicles").firstOrNull { it["posting_id"].text() == posting }
                t.rows("billing_charges") += t.coerce("billing_charges", buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("visit_id", visit["id"]!!)
                    put("posting_id", posting)
                    put("vin", body["vin"] ?: car?.get("vin") ?: JsonNull)
                    put("stock_number", car?.let { it["stock_number_override"].text() ?: it["stock_number"].text() })
                    put("vehicle_label", car?.let { c -> listOf("year", "make", "model").mapNotNull { c[it].text() }.joinToString(" ") })
                    put("vehicle_class", item["vehicle_class"] ?: JsonNull)
                    put("billable_item_id", itemId)
                    put("item_name", item["name"]!!)
                    put("unit_price", item["unit_price"]!!)
                })
            }
            if (!on && charge != null) t.rows("billing_charges").remove(charge)
            recount(visit["id"].text())
        }
        return buildJsonObject { put("is_on", on) }
    }

    /** The visit of [store] on `visit_day` (default today), or an empty pending one when there is none. */
    private fun visitSummary(): JsonElement {
        val store = store()
        val day = body["visit_day"].text() ?: today()
        val visit = visit(store, day) ?: return buildJsonObject {
            put("visit_id", JsonNull)
            put("visit_day", day)
            put("status", "pending")
            put("charge_count", 0)
            put("total", "0.00")
            put("charges", JsonArray(emptyList()))
        }
        val charges = t.rows("billing_charges").filter { it["visit_id"] == visit["id"] }.map { c -> chargeJson(c, visit) }
        return JsonObject(summary(visit) + ("visit_day" to visit["visit_day"]!!) + ("charges" to JsonArray(charges)))
    }

    private fun chargeJson(c: JsonObject, visit: JsonObject): JsonObject {
        // The same car (by VIN, else posting) billed the same item on another visit, not void, up to this day.
        val prior = t.rows("billing_charges").filter { o ->
            o["visit_id"] != visit["id"] && o["billable_item_id"] == c["billable_item_id"] &&
                (if (c["vin"].isNull()) o["posting_id"].text() == c["posting_id"].text() else o["vin"].text() == c["vin"].text())
        }.mapNotNull { o ->
            t.rows("billing_visits").firstOrNull {
                it["id"] == o["visit_id"] && it["status"].text() != "void" && it["visit_day"].text()!! <= visit["visit_day"].text()!!
            }?.let { o to it }
        }.sortedByDescending { it.second["visit_day"].text() }
        return buildJsonObject {
            put("charge_id", c["id"]!!)
            put("posting_id", c["posting_id"].text())
            for (k in listOf("vin", "stock_number", "vehicle_label", "vehicle_class", "item_name")) put(k, c[k] ?: JsonNull)
            put("unit_price", moneyNumber(c["unit_price"]))
            put("prior_count", prior.size)
            put("prior_last_day", prior.firstOrNull()?.second?.get("visit_day") ?: JsonNull)
            put("prior_last_doc", prior.firstOrNull()?.first?.get("doc_ref") ?: JsonNull)
            put("prior_same_store", prior.firstOrNull()?.second?.get("store_id")?.text() == visit["store_id"].text())
        }
    }

    private fun removeCharge(): JsonElement {
        val id = body["charge_id"].text() ?: refuse(400, "bad_request")
        val charge = t.rows("billing_charges").firstOrNull { it["id"].text() == id }
        val visit = t.rows("billing_visits").firstOrNull { charge != null && it["id"] == charge["visit_id"] && it["rep_id"].text() == me }
        if (charge == null || visit == null) refuse(404, "not_found")
        writable(visit)
        t.rows("billing_charges").remove(charge)
        recount(visit["id"].text())
        return JsonNull
    }

    private fun approve(): JsonElement {
        val visit = visit(store(), body["visit_day"].text() ?: today()) ?: refuse(409, "nothing_to_approve")
        writable(visit)
        if (visit["charge_count"].text() == "0") refuse(409, "nothing_to_approve")
        val rows = t.rows("billing_visits")
        val approved = JsonObject(visit + mapOf("status" to JsonPrimitive("approved"), "approved_at" to JsonPrimitive(nowIso())))
        rows[rows.indexOf(visit)] = approved
        return summary(approved)
    }

    // ---- rules ----

    /** The store in the request; a rep bills only the stores they belong to (admins any). */
    private fun store(): Long {
        val store = body["store_id"].text()?.toLongOrNull() ?: refuse(400, "bad_request")
        val admin = t.rows("profiles").any { it["id"].text() == me && it["role"].text() == "admin" }
        if (!admin && t.rows("store_members").none { it["user_id"].text() == me && it["dealer_id"].text() == "$store" }) {
            refuse(403, "forbidden")
        }
        return store
    }

    private fun posting(): String = body["posting_id"].text()?.trim()?.takeIf { it.toLongOrNull() != null } ?: refuse(400, "bad_request")

    private fun condition(posting: String): String? = t.rows("vehicles").firstOrNull { it["posting_id"].text() == posting }?.get("condition").text()

    /** Items of the store (or of every store) for the car's condition (`applies_to` new, used or all). */
    private fun items(store: Long, condition: String?) = t.rows("billable_items").filter { item ->
        (item["store_id"].isNull() || item["store_id"].text() == "$store") &&
            item["applies_to"].text().let { it == null || it == "all" || it == condition }
    }

    private fun visit(store: Long, day: String) = t.rows("billing_visits").firstOrNull {
        it["rep_id"].text() == me && it["store_id"].text() == "$store" && it["visit_day"].text() == day
    }

    private fun charge(visit: JsonObject, posting: String, itemId: String?) = t.rows("billing_charges").firstOrNull {
        it["visit_id"] == visit["id"] && it["posting_id"].text() == posting && it["billable_item_id"].text() == itemId
    }

    /** An approved visit is locked and a void one is closed to changes. */
    private fun writable(visit: JsonObject) {
        when (visit["status"].text()) {
            "approved" -> refuse(409, "visit_locked")
            "void" -> refuse(409, "visit_void")
        }
    }

    /** Keeps the visit's `charge_count` and `total` in step with its charges. */
    private fun recount(visitId: String?) {
        val charges = t.rows("billing_charges").filter { it["visit_id"].text() == visitId }
        val total = charges.fold(BigDecimal.ZERO) { sum, c -> sum + (c["unit_price"].text()?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }
        val rows = t.rows("billing_visits")
        val i = rows.indexOfFirst { it["id"].text() == visitId }
        rows[i] = JsonObject(rows[i] + mapOf("charge_count" to JsonPrimitive(charges.size), "total" to JsonPrimitive(total.setScale(2).toPlainString())))
    }

    private fun summary(visit: JsonObject) = buildJsonObject {
        put("visit_id", visit["id"]!!)
        put("status", visit["status"]!!)
        put("charge_count", visit["charge_count"]!!)
        put("total", visit["total"]!!)
    }
}

/** The function's day: the visit day is the UTC date of the call. */
private fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

/** A NUMERIC column as the function gets it from the database: a JSON number (sums go out as strings). */
private fun moneyNumber(v: JsonElement?): JsonElement = v.text()?.toBigDecimalOrNull()?.let { JsonPrimitive(it.toDouble()) } ?: JsonNull

private fun ok(data: JsonElement) = jsonReply(200, buildJsonObject {
    put("ok", true)
    put("data", data)
})

private fun refuse(status: Int, code: String): Nothing = throw HubError(jsonReply(status, buildJsonObject { put("error", code) }))
