// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the table registry (keys, row rules, insert defaults, relations) and the in-memory tables.
package com.pridaro.lothub.hub

import java.io.File
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Keys, row rule and insert defaults of one table. */
class TableSpec(
    val pk: List<String>,
    val unique: List<List<String>>,
    /** The column holding the owner's user id (the caller's JWT `sub`), or null when rows are shared. */
    val owner: String?,
    /** The methods the owner rule limits to the caller's own rows. */
    val ownerOn: Set<String>,
    /** Insert defaults for absent columns: `uuid`, `now`, or a JSON literal. */
    val defaults: Map<String, String>,
    /** bigint columns: a string sent for one is stored as a number. */
    val ints: Set<String>,
)

private val ALL_METHODS = setOf("GET", "HEAD", "POST", "PATCH", "DELETE")

private fun spec(
    pk: String = "id",
    unique: List<String> = emptyList(),
    owner: String? = null,
    ownerOn: Set<String> = ALL_METHODS,
    defaults: String = "",
    text: String = "",
) = TableSpec(
    pk.split(','), unique.map { it.split(',') }, owner, ownerOn,
    defaults.split(',').filter { it.isNotBlank() }.associate { it.substringBefore('=') to it.substringAfter('=') },
    setOf("posting_id", "dealer_id", "store_id") - text.split(',').toSet(),
)

/** Every table the app reaches (server-api.md §6.3). A table absent here but present in the seed gets [GENERIC]. */
val SPECS: Map<String, TableSpec> = mapOf(
    "auth_users" to spec(defaults = "id=uuid"),
    "profiles" to spec(owner = "id"),
    "stores" to spec(pk = "dealer_id", defaults = "video_enabled=false"),
    "store_autoclip_config" to spec(defaults = "id=uuid,enabled=true"),
    "store_members" to spec(pk = "user_id,dealer_id"),
    "vehicles" to spec(pk = "posting_id", defaults = "is_sold=false,sirius_xm_activated=false,is_manual_add=false,photo_count=0"),
    "vehicle_siriusxm" to spec(pk = "dealer_id,posting_id"),
    "vehicle_video_clips" to spec(defaults = "id=uuid"),
    "vehicle_images" to spec(defaults = "id=uuid"),
    "key_list_items" to spec(unique = listOf("user_id,posting_id"), owner = "user_id", defaults = "id=uuid,created_at=now,collected=false"),
    "vehicle_notes" to spec(owner = "author_id", ownerOn = setOf("DELETE"), defaults = "id=uuid,created_at=now"),
    "note_presets" to spec(defaults = "id=uuid,active=true,sort_order=0"),
    "store_notes" to spec(defaults = "id=uuid,sort_order=0,created_at=now,updated_at=now"),
    "store_contacts" to spec(defaults = "id=uuid,sort_order=0"),
    "staged_photo_records" to spec(
        unique = listOf("created_by,posting_id"), owner = "created_by", ownerOn = setOf("DELETE"),
        defaults = "id=uuid,created_at=now,photo_count=0",
    ),
    "staged_photo_record_items" to spec(pk = "record_id,seq"),
    "photographer_activity_events" to spec(defaults = "id=uuid", text = "posting_id"),
    "photographer_sessions" to spec(owner = "rep_id", defaults = "id=uuid"),
    "photographer_shifts" to spec(owner = "rep_id", defaults = "id=uuid,auto_closed=false,edit_count=0"),
    "device_diagnostics" to spec(owner = "rep_id", defaults = "id=uuid,created_at=now"),
    "video_import_events" to spec(defaults = "id=uuid", text = "posting_id"),
    "billing_visits" to spec(
        unique = listOf("store_id,rep_id,visit_day"), owner = "rep_id",
        defaults = "id=uuid,status=\"pending\",charge_count=0,total=\"0.00\"",
    ),
    "billing_charges" to spec(defaults = "id=uuid"),
    "billable_items" to spec(defaults = "id=uuid"),
    "addendum_items" to spec(defaults = "id=uuid,sort_order=0,active=true"),
    "addendum_packages" to spec(defaults = "id=uuid,is_default=false,sort_order=0,active=true"),
    "addendum_package_items" to spec(pk = "package_id,item_id", defaults = "sort_order=0"),
    "vehicle_addendums" to spec(defaults = "id=uuid,created_at=now"),
    "vehicle_addendum_lines" to spec(pk = "addendum_id,position", defaults = "from_package=false"),
    "app_settings" to spec(pk = "key"),
    "shoot_guide_sets" to spec(defaults = "id=uuid,active=true"),
    "shoot_guide_steps" to spec(defaults = "id=uuid"),
    "shoot_guide_body_styles" to spec(pk = "set_id,body_style"),
    "shoot_guide_rules" to spec(defaults = "id=uuid"),
    "vehicle_decodes" to spec(pk = "posting_id"),
    "vehicle_decode_selections" to spec(pk = "posting_id"),
    "photographer_messages" to spec(owner = "to_user_id", ownerOn = setOf("PATCH"), defaults = "id=uuid,created_at=now"),
    "store_report_links" to spec(pk = "dealer_id"),
)

val GENERIC: TableSpec = spec()

/** Money and price columns: stored and returned as decimal strings ("350.00"). */
val MONEY = setOf("selling_price", "msrp", "price", "unit_price", "total", "options_subtotal", "final_price", "added_markup")

/** A foreign key `table.col -> ref.refCol`: embeds `ref(...)` in `table` as one object, `table(...)` in `ref` as an array. */
class Fk(val table: String, val col: String, val ref: String, val refCol: String)

val FKS = listOf(
    Fk("key_list_items", "posting_id", "vehicles", "posting_id"),
    Fk("vehicles", "dealer_id", "stores", "dealer_id"),
    Fk("vehicle_notes", "posting_id", "vehicles", "posting_id"),
    Fk("store_autoclip_config", "store_id", "stores", "dealer_id"),
    Fk("billing_visits", "store_id", "stores", "dealer_id"),
    Fk("billing_charges", "visit_id", "billing_visits", "id"),
    Fk("shoot_guide_steps", "set_id", "shoot_guide_sets", "id"),
    Fk("shoot_guide_body_styles", "set_id", "shoot_guide_sets", "id"),
    Fk("shoot_guide_rules", "set_id", "shoot_guide_sets", "id"),
    Fk("addendum_package_items", "package_id", "addendum_packages", "id"),
    Fk("addendum_package_items", "item_id", "addendum_items", "id"),
    Fk("vehicle_addendum_lines", "addendum_id", "vehicle_addendums", "id"),
    Fk("staged_photo_record_items", "record_id", "staged_photo_records", "id"),
    Fk("vehicle_images", "posting_id", "vehicles", "posting_id"),
    Fk("vehicle_video_clips", "posting_id", "vehicles", "posting_id"),
)

/** The hub's tables, held in memory. Callers hold the server's lock (every request runs under it). */
class Tables(seed: JsonObject) {
    private val data = LinkedHashMap<String, MutableList<JsonObject>>()

    init {
        SPECS.keys.forEach { data[it] = mutableListOf() }
        for ((name, rows) in seed) {
            if (name.startsWith("_")) continue // "_comment" and the like
            data[name] = (rows as JsonArray).map { withDefaults(name, coerce(name, it as JsonObject)) }.toMutableList()
        }
    }

    fun exists(table: String) = table in data
    fun spec(table: String): TableSpec = SPECS[table] ?: GENERIC

    /** The live rows of [table] (an empty table is created on first use). */
    fun rows(table: String): MutableList<JsonObject> = data.getOrPut(table) { mutableListOf() }

    fun replace(table: String, rows: List<JsonObject>) {
        data[table] = rows.toMutableList()
    }

    /** Write coercion: numeric strings into bigint columns, numbers or strings into money strings. */
    fun coerce(table: String, row: JsonObject): JsonObject {
        val ints = spec(table).ints
        return JsonObject(row.mapValues { (col, v) ->
            val p = v as? JsonPrimitive
            when {
                p == null || p is JsonNull -> v
                col in ints && p.isString -> p.content.trim().toLongOrNull()?.let { JsonPrimitive(it) }
                    ?: fail(400, "22P02", "invalid input syntax for type bigint: \"${p.content}\"")
                col in MONEY -> p.content.trim().toBigDecimalOrNull()
                    ?.let { JsonPrimitive(it.setScale(2, RoundingMode.HALF_UP).toPlainString()) }
                    ?: fail(400, "22P02", "invalid input syntax for type numeric: \"${p.content}\"")
                else -> v
            }
        })
    }

    /** [row] with the table's defaults for the columns it lacks (defaults first, like a table's column order). */
    fun withDefaults(table: String, row: JsonObject): JsonObject {
        val extra = spec(table).defaults.filterKeys { it !in row }.mapValues { (_, d) ->
            when (d) {
                "uuid" -> JsonPrimitive(UUID.randomUUID().toString())
                "now" -> JsonPrimitive(nowIso())
                else -> Json.parseToJsonElement(d)
            }
        }
        return if (extra.isEmpty()) row else JsonObject(extra + row)
    }

    companion object {
        fun load(path: String): Tables {
            val file = File(path)
            require(file.isFile) { "hub seed not found: ${file.absolutePath} (run from the project root or pass the seed path)" }
            // seed-<area>.json files beside the seed add their tables' rows to it
            val parts = listOf(file) + (file.absoluteFile.parentFile.listFiles { f -> f.name.matches(Regex("seed-.+\\.json")) }
                ?.sortedBy { it.name }.orEmpty())
            val merged = LinkedHashMap<String, JsonElement>()
            for (part in parts) {
                for ((name, rows) in Json.parseToJsonElement(part.readText()) as JsonObject) {
                    val before = merged[name]
                    merged[name] = if (before is JsonArray && rows is JsonArray) JsonArray(before + rows) else rows
                }
            }
            return Tables(JsonObject(merged))
        }
    }
}

private val TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx")

/** Now, as PostgREST prints a timestamptz: `2024-05-01T04:00:00.123456+00:00`. */
fun nowIso(): String = OffsetDateTime.now(ZoneOffset.UTC).format(TIMESTAMP)

/** The text of a JSON scalar (numbers and booleans as written), or null for JSON null, absent, or a non-scalar. */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.contentOrNull

fun JsonElement?.isNull() = this == null || this is JsonNull

private val SPACED_OFFSET = Regex(" (\\d\\d(:?\\d\\d)?)$")

/** An ISO timestamp as an instant (an offset whose `+` arrived as a space is repaired; none = UTC), else null. */
fun instantOf(s: String): Instant? {
    if (s.length < 19 || s[4] != '-' || (s[10] != 'T' && s[10] != ' ')) return null
    val t = s.trim().replaceFirst(SPACED_OFFSET, "+\$1").replaceRange(10, 11, "T")
    return runCatching { OffsetDateTime.parse(t).toInstant() }
        .recoverCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC) }
        .getOrNull()
}

/**
 * Typed comparison as PostgREST's SQL would do it: numbers as numbers (also for [numeric] text
 * columns), booleans, ISO timestamps as instants, else text. Null when either side is null.
 */
fun compareJson(a: JsonElement?, b: JsonElement?, numeric: Boolean = false): Int? {
    if (a.isNull() || b.isNull()) return null
    if (a !is JsonPrimitive || b !is JsonPrimitive) return a.toString().compareTo(b.text() ?: b.toString())
    val x = a.content
    val y = b.content
    val typed = !a.isString || !b.isString
    if (typed || numeric) {
        val m = x.toBigDecimalOrNull()
        val n = y.toBigDecimalOrNull()
        if (m != null && n != null) return m.compareTo(n)
    }
    if (typed) {
        val m = x.toBooleanStrictOrNull()
        val n = y.toBooleanStrictOrNull()
        if (m != null && n != null) return m.compareTo(n)
    }
    val s = instantOf(x)
    val t = instantOf(y)
    if (s != null && t != null) return s.compareTo(t)
    return x.compareTo(y)
}
