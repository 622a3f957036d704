// Stand-in for the app's backend (hub) server, used by tests and the start script:
// a PostgREST subset over the in-memory tables (/rest/v1/<table>).
package com.pridaro.lothub.hub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Query parameters that are not filters. */
private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
/**
 * Only these eight operators parse. PostgREST also accepts others, such as like, ilike and cs, and
 * those give 400 PGRST100 here.
 */
private val OPS = setOf("eq", "neq", "gt", "gte", "lt", "lte", "in", "is")
private val CASTS_INT = setOf("int", "int4", "int8", "integer", "bigint", "smallint")
private val CASTS_NUM = setOf("numeric", "float", "float4", "float8", "real", "decimal")

/** One `select` item: a column (`*`, `alias:col::cast`) or an embed (`alias:rel!hint(items)`). */
private sealed class Sel {
    class Col(val name: String, val alias: String, val cast: String?) : Sel()
    class Embed(val rel: String, val alias: String, val items: List<Sel>) : Sel()
}

/** `col=[not.]op.value` */
private class Filter(val col: String, val not: Boolean, val op: String, val value: String)

class Rest(private val tables: Tables) {

    fun handle(table: String, req: HubRequest, caller: String): HubReply {
        if (!tables.exists(table) || table.startsWith("auth_")) {
            fail(404, "PGRST205", "Could not find the table 'public.$table' in the schema cache")
        }
        // A logical `or=(…)` or `and=(…)` parameter arrives here as a column filter and fails to
        // parse, whereas PostgREST applies it. `columns` is skipped but never used, so an insert
        // keeps every key in the body, where PostgREST inserts only the listed columns.
        val filters = req.query.filter { it.first !in RESERVED }.map { (col, v) -> parseFilter(col, v) }
        val select = parseSelect(req.param("select") ?: "*")
        return when (req.method) {
            "GET", "HEAD" -> read(table, req, caller, filters, select)
            "POST" -> insert(table, req, caller, select)
            "PATCH" -> update(table, req, caller, filters, select)
            "DELETE" -> delete(table, req, caller, filters, select)
            else -> fail(405, "PGRST117", "Unsupported HTTP method: ${req.method}")
        }
    }

    // ---- reads ----

    private fun read(table: String, req: HubRequest, caller: String, filters: List<Filter>, select: List<Sel>): HubReply {
        val rows = order(matching(table, caller, req.method, filters), req.param("order"))
        val offset = intParam(req, "offset") ?: 0
        val page = rows.drop(offset).let { r -> intParam(req, "limit")?.let { r.take(it) } ?: r }
        // Every `count=` form gives the exact row total here, while PostgREST may answer
        // `count=planned` or `count=estimated` with an estimate.
        val counted = req.prefer.any { it.startsWith("count=") }
        val range = if (page.isEmpty()) "*" else "$offset-${offset + page.size - 1}"
        val headers = mapOf("Content-Range" to "$range/${if (counted) rows.size else "*"}")
        // PostgREST answers 206 when it knows the total and sends only part of it.
        val status = if (counted && page.size < rows.size) 206 else 200
        if (req.method == "HEAD") return HubReply(status, headers = headers)
        return jsonReply(status, JsonArray(page.map { project(table, it, select, caller) }), headers)
    }

    private fun intParam(req: HubRequest, name: String): Int? =
        req.param(name)?.let { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: fail(400, "PGRST100", "$name must be a non-negative integer: $it") }

    private fun matching(table: String, caller: String, method: String, filters: List<Filter>) =
        tables.rows(table).filter { row -> visible(table, row, caller, method) && filters.all { test(it, row) } }

    /** The table's row rule: rows owned by someone else are invisible to the methods it covers. */
    private fun visible(table: String, row: JsonObject, caller: String, method: String): Boolean {
        val spec = tables.spec(table)
        val owner = spec.owner ?: return true
        return method !in spec.ownerOn || row[owner].text() == caller
    }

    private fun parseFilter(col: String, raw: String): Filter {
        if ('.' in col) fail(400, "PGRST100", "filters on embedded resources are not supported by the hub stand-in: $col")
        val not = raw.startsWith("not.")
        val rest = raw.removePrefix("not.")
        val op = rest.substringBefore('.')
        if (op !in OPS || '.' !in rest) fail(400, "PGRST100", "failed to parse filter ($col=$raw)")
        return Filter(col, not, op, rest.substringAfter('.'))
    }

    /** SQL three-valued logic: a comparison with NULL is unknown, and `not.` keeps it unknown. */
    private fun test(f: Filter, row: JsonObject): Boolean {
        val v = row[f.col]
        val money = f.col in MONEY
        val result: Boolean? = when (f.op) {
            "is" -> when (f.value.lowercase()) {
                "null" -> v.isNull()
                "true" -> v.text() == "true"
                "false" -> v.text() == "false"
                else -> fail(400, "PGRST100", "is. takes null, true or false: ${f.value}")
            }
            "in" -> if (v.isNull()) null else inList(f.value).any { compareJson(v, JsonPrimitive(it), money) == 0 }
            else -> compareJson(v, JsonPrimitive(f.value), money)?.let { c ->
                when (f.op) {
                    "eq" -> c == 0
                    "neq" -> c != 0
                    "gt" -> c > 0
                    "gte" -> c >= 0
                    "lt" -> c < 0
                    else -> c <= 0
                }
            }
        }
        return if (f.not) result == false else result == true
    }

    private fun inList(v: String): List<String> {
        val s = v.trim()
        if (!s.startsWith("(") || !s.endsWith(")")) fail(400, "PGRST100", "in. takes a list in parentheses: $v")
        val inner = s.substring(1, s.length - 1)
        return if (inner.isBlank()) emptyList() else splitTop(inner).map { it.trim().removeSurrounding("\"") }
    }

    /** `order=a.desc.nullslast,b`: asc puts nulls last, desc puts them first, unless told. */
    private fun order(rows: List<JsonObject>, spec: String?): List<JsonObject> {
        if (spec.isNullOrBlank()) return rows
        val keys = spec.split(',').map { term ->
            val parts = term.trim().split('.')
            val mods = parts.drop(1)
            if (mods.any { it !in setOf("asc", "desc", "nullsfirst", "nullslast") }) fail(400, "PGRST100", "failed to parse order ($term)")
            val desc = "desc" in mods
            Triple(parts[0], desc, if ("nullsfirst" in mods) true else if ("nullslast" in mods) false else desc)
        }
        return rows.sortedWith { a, b ->
            for ((col, desc, nullsFirst) in keys) {
                val x = a[col]
                val y = b[col]
                val c = when {
                    x.isNull() && y.isNull() -> 0
                    x.isNull() -> if (nullsFirst) -1 else 1
                    y.isNull() -> if (nullsFirst) 1 else -1
                    else -> (compareJson(x, y, col in MONEY) ?: 0).let { if (desc) -it else it }
                }
                if (c != 0) return@sortedWith c
            }
            0
        }
    }

    // ---- select, casts, embeds ----

    private fun parseSelect(s: String): List<Sel> = splitTop(s).map { it.trim() }.filter { it.isNotEmpty() }.map { item ->
        val open = item.indexOf('(')
        if (open >= 0) {
            if (!item.endsWith(")")) fail(400, "PGRST100", "failed to parse select parameter ($s)")
            val head = item.substring(0, open)
            // Text after `!` is dropped, so a hint such as `!inner` or a foreign-key name has no
            // effect: the first matching entry of FKS is used and parents without a match are
            // kept. PostgREST instead picks the named key, and `!inner` removes those parents.
            val rel = head.substringAfter(':').substringBefore('!')
            Sel.Embed(rel, if (':' in head) head.substringBefore(':') else rel, parseSelect(item.substring(open + 1, item.length - 1)))
        } else {
            val head = item.substringBefore("::")
            Sel.Col(head.substringAfter(':'), head.substringBefore(':'), item.substringAfter("::", "").ifEmpty { null })
        }
    }

    private fun project(table: String, row: JsonObject, items: List<Sel>, caller: String): JsonObject = buildJsonObject {
        for (s in items) when (s) {
            is Sel.Col -> if (s.name == "*") row.forEach { (k, v) -> put(k, v) } else put(s.alias, cast(row[s.name] ?: JsonNull, s.cast))
            is Sel.Embed -> put(s.alias, embed(table, row, s, caller))
        }
    }

    private fun cast(v: JsonElement, cast: String?): JsonElement = when {
        cast == null || v is JsonNull -> v
        cast == "text" || cast == "varchar" -> JsonPrimitive(v.text() ?: v.toString())
        // BigDecimal.toLong truncates, so a numeric 2.7 cast to int gives 2 here, while
        // PostgreSQL's numeric-to-integer cast rounds it to 3.
        cast in CASTS_INT -> v.text()?.toBigDecimalOrNull()?.let { JsonPrimitive(it.toLong()) } ?: v
        cast in CASTS_NUM -> v.text()?.toBigDecimalOrNull()?.let { JsonPrimitive(it) } ?: v
        else -> v
    }

    /** To-one when this table holds the foreign key (object or null), to-many when the embedded one does (array). */
    private fun embed(table: String, row: JsonObject, e: Sel.Embed, caller: String): JsonElement {
        FKS.firstOrNull { it.table == table && it.ref == e.rel }?.let { fk ->
            val hit = tables.rows(e.rel).firstOrNull { visible(e.rel, it, caller, "GET") && compareJson(it[fk.refCol], row[fk.col]) == 0 }
            return hit?.let { project(e.rel, it, e.items, caller) } ?: JsonNull
        }
        FKS.firstOrNull { it.table == e.rel && it.ref == table }?.let { fk ->
            return JsonArray(tables.rows(e.rel)
                .filter { visible(e.rel, it, caller, "GET") && compareJson(it[fk.col], row[fk.refCol]) == 0 }
                .map { project(e.rel, it, e.items, caller) })
        }
        fail(400, "PGRST200", "Could not find a relationship between '$table' and '${e.rel}' in the schema cache")
    }

    // ---- writes ----

    private fun insert(table: String, req: HubRequest, caller: String, select: List<Sel>): HubReply {
        val spec = tables.spec(table)
        val input = when (val body = req.json()) {
            is JsonObject -> listOf(body)
            is JsonArray -> body.map { it as? JsonObject ?: fail(400, "PGRST102", "All array items must be objects") }
            else -> fail(400, "PGRST102", "Empty or invalid json")
        }
        val merge = "resolution=merge-duplicates" in req.prefer
        val ignore = "resolution=ignore-duplicates" in req.prefer
        val target = req.param("on_conflict")?.split(',')?.map { it.trim() } ?: spec.pk
        val keys = (listOf(target, spec.pk) + spec.unique).distinctBy { it.toSet() }
        val work = tables.rows(table).toMutableList()
        val written = mutableListOf<JsonObject>()
        for (raw in input) {
            var row = tables.coerce(table, raw)
            val owner = spec.owner
            if (owner != null) {
                if (row[owner].isNull()) row = JsonObject(row + (owner to JsonPrimitive(caller)))
                if ("POST" in spec.ownerOn && row[owner].text() != caller) rlsViolation(table)
            }
            val clash = keys.firstNotNullOfOrNull { k ->
                val kv = keyOf(row, k) ?: return@firstNotNullOfOrNull null
                work.indexOfFirst { keyOf(it, k) == kv }.takeIf { it >= 0 }?.let { k to it }
            }
            when {
                clash == null -> tables.withDefaults(table, row).also { work += it; written += it }
                (merge || ignore) && clash.first.toSet() == target.toSet() -> if (merge) {
                    work[clash.second] = JsonObject(work[clash.second] + row)
                    written += work[clash.second]
                }
                else -> duplicate(table, clash.first, row)
            }
        }
        tables.replace(table, work)
        return writeReply(req, table, written, caller, select, 201)
    }

    private fun update(table: String, req: HubRequest, caller: String, filters: List<Filter>, select: List<Sel>): HubReply {
        val spec = tables.spec(table)
        val patch = tables.coerce(table, req.json() as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json"))
        val work = tables.rows(table).toMutableList()
        val changed = mutableListOf<JsonObject>()
        for (i in work.indices) {
            if (!visible(table, work[i], caller, "PATCH") || !filters.all { test(it, work[i]) }) continue
            work[i] = JsonObject(work[i] + patch)
            if (spec.owner != null && "PATCH" in spec.ownerOn && work[i][spec.owner].text() != caller) rlsViolation(table)
            changed += work[i]
        }
        for (k in listOf(spec.pk) + spec.unique) {
            val seen = HashSet<List<String>>()
            work.forEach { row -> keyOf(row, k)?.let { if (!seen.add(it)) duplicate(table, k, row) } }
        }
        tables.replace(table, work)
        return writeReply(req, table, changed, caller, select, 204)
    }

    private fun delete(table: String, req: HubRequest, caller: String, filters: List<Filter>, select: List<Sel>): HubReply {
        val (gone, kept) = tables.rows(table).partition { row ->
            visible(table, row, caller, "DELETE") && filters.all { test(it, row) }
        }
        tables.replace(table, kept)
        return writeReply(req, table, gone, caller, select, 204)
    }

    /** `Prefer: return=representation` echoes the rows (through `select`); otherwise an empty 201/204. */
    private fun writeReply(req: HubRequest, table: String, rows: List<JsonObject>, caller: String, select: List<Sel>, status: Int) =
        if ("return=representation" in req.prefer) {
            jsonReply(if (status == 204) 200 else status, JsonArray(rows.map { project(table, it, select, caller) }))
        } else {
            HubReply(status)
        }

    /** The key's values as text, or null when any is null (NULLs never clash). */
    private fun keyOf(row: JsonObject, cols: List<String>): List<String>? = cols.map { row[it].text() ?: return null }

    private fun duplicate(table: String, cols: List<String>, row: JsonObject): Nothing = fail(
        409, "23505", "duplicate key value violates unique constraint \"${table}_${cols.joinToString("_")}_key\"",
        "Key (${cols.joinToString(", ")})=(${cols.joinToString(", ") { row[it].text().orEmpty() }}) already exists.",
    )

    private fun rlsViolation(table: String): Nothing =
        fail(403, "42501", "new row violates row-level security policy for table \"$table\"")
}

/** Splits on commas outside parentheses and double quotes. */
internal fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var depth = 0
    var quoted = false
    for (c in s) {
        when {
            c == '"' -> quoted = !quoted
            !quoted && c == '(' -> depth++
            !quoted && c == ')' -> depth--
        }
        if (!quoted && depth == 0 && c == ',') {
            out += cur.toString()
            cur.clear()
        } else {
            cur.append(c)
        }
    }
    out += cur.toString()
    return out
}
