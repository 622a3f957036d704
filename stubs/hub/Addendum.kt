// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the add-on RPCs (server-api.md §3, §6.4): a store's add-on items and packages, and the addendum
// captured for a vehicle. Each answers the new row's id as a bare JSON string; refusals are
// PostgREST errors whose `message` the app shows.
package com.pridaro.lothub.hub

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `POST /rest/v1/rpc/<name>`, joined into RPC_HANDLERS. */
val ADDENDUM_RPCS: Map<String, HubHandler> = mapOf(
    "add_addendum_item" to ::addAddendumItem,
    "add_addendum_package" to ::addAddendumPackage,
    "set_vehicle_addendum" to ::setVehicleAddendum,
)

private fun addAddendumItem(call: HubCall): HubReply {
    val args = rpcArgs(call)
    val store = dealer(call, args, "addendum_items")
    val id = insertRow(call.tables, "addendum_items", buildJsonObject {
        put("store_id", store)
        put("name", required(args, "p_name", "name").trim())
        put("price", required(args, "p_price", "price"))
        put("sort_order", nextSortOrder(call.tables, "addendum_items", store))
    })
    return jsonReply(200, JsonPrimitive(id))
}

/** Links the items in the given order; a default package takes the default from the store's others. */
private fun addAddendumPackage(call: HubCall): HubReply {
    val t = call.tables
    val args = rpcArgs(call)
    val store = dealer(call, args, "addendum_packages")
    val itemIds = (args["p_item_ids"] as? JsonArray).orEmpty().map { it.text().orEmpty() }
    itemIds.forEach { storeItem(t, store, it) }
    val makeDefault = args["p_default"].text() == "true"
    if (makeDefault) {
        val rows = t.rows("addendum_packages")
        rows.indices.filter { rows[it]["store_id"].text() == "$store" }.forEach { rows[it] = JsonObject(rows[it] + ("is_default" to JsonPrimitive(false))) }
    }
    val id = insertRow(t, "addendum_packages", buildJsonObject {
        put("store_id", store)
        put("name", required(args, "p_name", "name").trim())
        put("price", required(args, "p_price", "price"))
        put("is_default", makeDefault)
        put("sort_order", nextSortOrder(t, "addendum_packages", store))
    })
    itemIds.forEachIndexed { i, item ->
        insertRow(t, "addendum_package_items", buildJsonObject {
            put("store_id", store)
            put("package_id", id)
            put("item_id", item)
            put("sort_order", i)
        })
    }
    return jsonReply(200, JsonPrimitive(id))
}

/**
 * Captures the car's addendum: lines = the package's items, then the extra items; options subtotal =
 * package price + extras + added markup; final price = MSRP (the override, else the car's) + subtotal.
 * The previous current addendum is superseded and the new one gets the next revision.
 */
private fun setVehicleAddendum(call: HubCall): HubReply {
    val t = call.tables
    val args = rpcArgs(call)
    val store = dealer(call, args, "vehicle_addendums")
    val posting = args["p_posting"].text()
    val car = t.rows("vehicles").firstOrNull { it["posting_id"].text() == posting && it["dealer_id"].text() == "$store" }
        ?: fail(400, "P0001", "vehicle $posting is not in store $store")
    val msrp = money(args["p_msrp_override"].text() ?: car["msrp"].text() ?: fail(400, "P0001", "no MSRP for this vehicle; enter one"))
    val pack = args["p_package_id"].text()?.let { p ->
        t.rows("addendum_packages").firstOrNull { it["id"].text() == p && it["store_id"].text() == "$store" }
            ?: fail(400, "P0001", "package $p is not in this store's catalogue")
    }
    val packItems = pack?.let { p ->
        t.rows("addendum_package_items").filter { it["package_id"] == p["id"] }.sortedBy { it["sort_order"].text()?.toIntOrNull() ?: 0 }
            .map { storeItem(t, store, it["item_id"].text().orEmpty()) }
    }.orEmpty()
    val extras = (args["p_extra_item_ids"] as? JsonArray).orEmpty().map { storeItem(t, store, it.text().orEmpty()) }
    val subtotal = money(pack?.get("price").text()) + extras.sumOf { money(it["price"].text()) } + money(args["p_added_markup"].text())

    val headers = t.rows("vehicle_addendums")
    val mine = headers.indices.filter { headers[it]["dealer_id"].text() == "$store" && headers[it]["posting_id"].text() == posting }
    val revision = (mine.maxOfOrNull { headers[it]["revision"].text()?.toIntOrNull() ?: 0 } ?: 0) + 1
    mine.filter { headers[it]["status"].text() == "current" }.forEach { headers[it] = JsonObject(headers[it] + ("status" to JsonPrimitive("superseded"))) }
    val id = insertRow(t, "vehicle_addendums", buildJsonObject {
        put("dealer_id", store)
        put("posting_id", car["posting_id"]!!)
        put("status", "current")
        put("revision", revision)
        put("msrp", msrp.toPlainString())
        put("package_name", pack?.get("name").text())
        put("options_subtotal", subtotal.toPlainString())
        put("final_price", (msrp + subtotal).toPlainString())
        put("added_markup", args["p_added_markup"].text() ?: "0")
        put("service_agreement", args["p_service_agreement"].text())
    })
    (packItems.map { it to true } + extras.map { it to false }).forEachIndexed { i, (item, fromPackage) ->
        insertRow(t, "vehicle_addendum_lines", buildJsonObject {
            put("addendum_id", id)
            put("position", i + 1)
            put("name", item["name"]!!)
            put("price", item["price"]!!)
            put("from_package", fromPackage)
        })
    }
    return jsonReply(200, JsonPrimitive(id))
}

private fun rpcArgs(call: HubCall): JsonObject = call.request.json() as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json")

/** `p_dealer`, which must be a store (the tables' foreign key). */
private fun dealer(call: HubCall, args: JsonObject, table: String): Long {
    val store = args["p_dealer"].text()?.toLongOrNull() ?: fail(400, "22P02", "invalid input syntax for type bigint: \"${args["p_dealer"]}\"")
    if (call.tables.rows("stores").none { it["dealer_id"].text() == "$store" }) {
        fail(409, "23503", "insert or update on table \"$table\" violates foreign key constraint \"${table}_store_id_fkey\"")
    }
    return store
}

private fun required(args: JsonObject, arg: String, column: String): String =
    args[arg].text() ?: fail(400, "23502", "null value in column \"$column\" violates not-null constraint")

/** One of the store's add-on items. */
private fun storeItem(t: Tables, store: Long, id: String): JsonObject =
    t.rows("addendum_items").firstOrNull { it["id"].text() == id && it["store_id"].text() == "$store" }
        ?: fail(400, "P0001", "add-on $id is not in this store's catalogue")

/** New rows go after the store's others. */
private fun nextSortOrder(t: Tables, table: String, store: Long): Int =
    (t.rows(table).filter { it["store_id"].text() == "$store" }.maxOfOrNull { it["sort_order"].text()?.toIntOrNull() ?: 0 } ?: 0) + 1

private fun money(text: String?): BigDecimal =
    (text ?: "0").trim().toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP) ?: fail(400, "22P02", "invalid input syntax for type numeric: \"$text\"")

/** Inserts through the table's coercion and defaults (a new uuid `id`) and answers the row's id. */
private fun insertRow(t: Tables, table: String, row: JsonObject): String {
    val full = t.withDefaults(table, t.coerce(table, row))
    t.rows(table) += full
    return full["id"].text().orEmpty()
}

