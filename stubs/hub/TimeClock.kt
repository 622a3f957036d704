// Stand-in for the app's backend (hub) server, used by tests and the start script:
// the time-clock RPCs (server-api.md §3, §6.4) over `photographer_shifts`, the caller's own shifts.
// Each answers the shift as one object; refusals are PostgREST errors with the function's codes:
// P0001 already clocked in, P0002 a shift needs review (its id last), P0003 not clocked in,
// P0004 no such shift, P0005 out before in, P0006 end in the future, P0007 odometer backwards,
// P0009 reason required, P0010 overlap, P0011 over 18 h or older than a month, P0012 still open.
package com.pridaro.lothub.hub

import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** `POST /rest/v1/rpc/<name>`, joined into RPC_HANDLERS. */
val TIMECLOCK_RPCS: Map<String, HubHandler> = mapOf(
    "clock_in" to { call -> Shifts(call).clockIn() },
    "clock_out" to { call -> Shifts(call).clockOut() },
    "review_shift" to { call -> Shifts(call).review() },
    "set_shift_odometer" to { call -> Shifts(call).setOdometer() },
    "edit_shift_times" to { call -> Shifts(call).editTimes() },
)

private const val MAX_SHIFT_HOURS = 18L
private const val EDITABLE_DAYS = 30L

private class Shifts(call: HubCall) {
    private val rows = call.tables.rows("photographer_shifts")
    private val tables = call.tables
    private val me = call.userId!!
    private val args = call.request.json() as? JsonObject ?: fail(400, "PGRST102", "Empty or invalid json")
    private val now = Instant.now()
    private val mine get() = rows.filter { it["rep_id"].text() == me }

    fun clockIn(): HubReply {
        mine.firstOrNull { it["auto_closed"].text() == "true" && it["reviewed_at"].isNull() }
            ?.let { fail(400, "P0002", "a shift needs review: ${it["id"].text()}") }
        if (mine.any { it["clock_out_at"].isNull() }) fail(400, "P0001", "already clocked in")
        val start = now.minus(Duration.ofMinutes(long("p_backdate_minutes") ?: 0))
        if (start.isAfter(now)) fail(400, "P0006", "the start time is in the future")
        if (mine.any { at(it, "clock_out_at")!!.isAfter(start) }) fail(400, "P0010", "that start overlaps your last shift")
        val shift = tables.withDefaults("photographer_shifts", JsonObject(mapOf(
            "rep_id" to JsonPrimitive(me),
            "clock_in_at" to JsonPrimitive(iso(start)),
            "clock_in_lat" to arg("p_lat"),
            "clock_in_lng" to arg("p_lng"),
            "clock_in_accuracy_m" to arg("p_accuracy_m"),
            "odometer_start" to arg("p_odometer"),
        )))
        rows += shift
        return jsonReply(200, shift)
    }

    fun clockOut(): HubReply {
        val open = mine.firstOrNull { it["clock_out_at"].isNull() } ?: fail(400, "P0003", "not clocked in")
        odometerForward(open["odometer_start"], arg("p_odometer"))
        val end = now.minus(Duration.ofMinutes(long("p_adjust_minutes") ?: 0))
        if (end.isBefore(at(open, "clock_in_at"))) fail(400, "P0005", "the end time is before the start time")
        if (end.isAfter(now)) fail(400, "P0006", "the end time is in the future")
        return update(open, mapOf(
            "clock_out_at" to JsonPrimitive(iso(end)),
            "clock_out_lat" to arg("p_lat"),
            "clock_out_lng" to arg("p_lng"),
            "clock_out_accuracy_m" to arg("p_accuracy_m"),
            "odometer_end" to arg("p_odometer"),
        ))
    }

    /** Resolves a shift (an auto-closed one): the corrected end, its odometer and a note; the first end is kept. */
    fun review(): HubReply {
        val shift = shift()
        val end = args["p_clock_out_at"].text()?.let(::instantArg) ?: at(shift, "clock_out_at")
        if (end != null) {
            if (end.isBefore(at(shift, "clock_in_at"))) fail(400, "P0005", "the end time is before the start time")
            if (end.isAfter(now)) fail(400, "P0006", "the end time is in the future")
        }
        odometerForward(shift["odometer_start"], arg("p_odometer_end"))
        return update(shift, mapOf(
            "original_clock_out_at" to (shift["original_clock_out_at"]?.takeUnless { it is JsonNull } ?: shift["clock_out_at"] ?: JsonNull),
            "clock_out_at" to (end?.let { JsonPrimitive(iso(it)) } ?: JsonNull),
            "odometer_end" to arg("p_odometer_end"),
            "note" to arg("p_note"),
            "reviewed_at" to JsonPrimitive(iso(now)),
        ))
    }

    fun setOdometer(): HubReply {
        val shift = shift()
        odometerForward(arg("p_odometer_start"), arg("p_odometer_end"))
        return update(shift, mapOf("odometer_start" to arg("p_odometer_start"), "odometer_end" to arg("p_odometer_end")))
    }

    fun editTimes(): HubReply {
        val shift = shift()
        val reason = args["p_reason"].text()?.trim()
        if (reason.isNullOrEmpty()) fail(400, "P0009", "a reason is required")
        if (shift["clock_out_at"].isNull()) fail(400, "P0012", "clock out before correcting this shift")
        val start = instantArg(args["p_clock_in_at"].text())
        val end = instantArg(args["p_clock_out_at"].text())
        if (end.isBefore(start)) fail(400, "P0005", "the end time is before the start time")
        if (end.isAfter(now)) fail(400, "P0006", "the end time is in the future")
        if (Duration.between(start, end) > Duration.ofHours(MAX_SHIFT_HOURS) ||
            at(shift, "clock_in_at")!!.isBefore(now.minus(Duration.ofDays(EDITABLE_DAYS)))
        ) {
            fail(400, "P0011", "shifts over $MAX_SHIFT_HOURS hours or older than $EDITABLE_DAYS days can't be edited")
        }
        val overlap = mine.any { o ->
            o["id"] != shift["id"] && at(o, "clock_in_at")!!.isBefore(end) && (at(o, "clock_out_at") ?: now).isAfter(start)
        }
        if (overlap) fail(400, "P0010", "those times overlap another shift")
        return update(shift, mapOf(
            "clock_in_at" to JsonPrimitive(iso(start)),
            "clock_out_at" to JsonPrimitive(iso(end)),
            "edit_count" to JsonPrimitive((shift["edit_count"].text()?.toIntOrNull() ?: 0) + 1),
            "edited_at" to JsonPrimitive(iso(now)),
            "edit_reason" to JsonPrimitive(reason),
        ))
    }

    /** `p_shift_id`: one of the caller's shifts. */
    private fun shift(): JsonObject = mine.firstOrNull { it["id"].text() == args["p_shift_id"].text() } ?: fail(400, "P0004", "shift not found")

    private fun update(shift: JsonObject, changes: Map<String, JsonElement>): HubReply {
        val next = JsonObject(shift + changes)
        rows[rows.indexOf(shift)] = next
        return jsonReply(200, next)
    }

    /** The end reading may not be below the start reading. */
    private fun odometerForward(start: JsonElement?, end: JsonElement?) {
        val s = start.text()?.toLongOrNull() ?: return
        val e = end.text()?.toLongOrNull() ?: return
        if (e < s) fail(400, "P0007", "the ending odometer ($e) is below the starting one ($s)")
    }

    private fun arg(name: String): JsonElement = args[name] ?: JsonNull
    private fun long(name: String): Long? = args[name].text()?.let { it.toLongOrNull() ?: fail(400, "22P02", "invalid input syntax for type integer: \"$it\"") }
}

/**
 * This stub always writes six fractional-second digits with a numeric offset, for example
 * 2024-01-01T08:00:00.000000+00:00. PostgreSQL's JSON output of a timestamptz trims trailing zeros
 * from the fraction and drops it when it is zero, giving 2024-01-01T08:00:00+00:00. So timestamps
 * from this stub can differ in text from a real server's.
 */
private val SHIFT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC)

private fun iso(t: Instant): String = SHIFT_TIME.format(t)

private fun at(row: JsonObject, col: String): Instant? = row[col].text()?.let(::instantOf)

private fun instantArg(s: String?): Instant = s?.let(::instantOf) ?: fail(400, "22007", "invalid input syntax for type timestamp with time zone: \"$s\"")
