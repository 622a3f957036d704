package com.pridaro.lothub.data.timeclock

import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.session.SessionIdentity
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Clock-in / clock-out and shift reads for the signed-in user. Writes go through
 * PostgREST RPCs (`clock_in`, `clock_out`, `review_shift`, `edit_shift_times`,
 * `set_shift_odometer`); reads go to `photographer_shifts`, scoped to the user.
 */
class TimeClockRepository(
    private val hub: HubClient,
    private val sessionIdentity: SessionIdentity,
    private val cache: ClockStatusCache? = null,
) {
    private val jsonMedia = "application/json".toMediaType()

    /** Current clock status, seeded from the cache when there is one. */
    private val _status = MutableStateFlow(cache?.read() ?: ClockStatus.Unknown)
    val status: StateFlow<ClockStatus> = _status.asStateFlow()

    /**
     * In memory only, so a new repository instance prompts again. 0 means no suppression is
     * active.
     */
    @Volatile private var promptSuppressedUntil: Long = 0L
    fun shouldPromptOnCarOpen(): Boolean =
        _status.value is ClockStatus.ClockedOut &&
            System.currentTimeMillis() >= promptSuppressedUntil

    /** Back off the car-open prompt for [SUPPRESS_HOURS] hours. */
    fun suppressPrompt() {
        // SUPPRESS_HOURS is a Long, so this sums in Long millis: 4 h = 14,400,000 ms from now.
        promptSuppressedUntil = System.currentTimeMillis() + SUPPRESS_HOURS * 60 * 60 * 1000
    }

    // ── Reads ──────────────────────────────────────────────────────────

    /** Reload the clock status from the server, publish it and cache it. */
    suspend fun refresh(): ClockStatus = withContext(Dispatchers.IO) {
        // Signed out: return Unknown without touching the published status or the cache.
        sessionIdentity.userId ?: return@withContext ClockStatus.Unknown
        // Needs-review pending wins over a live clock state.
        val pending = readShifts(
            "auto_closed=is.true&reviewed_at=is.null&order=clock_in_at.asc&limit=1",
        )
        // A failed needs-review read is not fatal; it falls through to the open-shift check below.
        if (pending is ApiResult.Success && pending.data.isNotEmpty()) {
            val next = ClockStatus.NeedsReview(pending.data.first())
            _status.value = next
            cache?.write(next)
            return@withContext next
        }
        val open = readShifts("clock_out_at=is.null&order=clock_in_at.desc&limit=1")
        // The cache is rewritten on every path, even when the read failed and the previous value
        // is kept.
        val next = when {
            open is ApiResult.Success && open.data.isNotEmpty() ->
                ClockStatus.ClockedIn(open.data.first())
            open is ApiResult.Success -> ClockStatus.ClockedOut
            // Read failed: keep whatever we last knew.
            else -> _status.value
        }
        _status.value = next
        cache?.write(next)
        next
    }

    /**
     * Set odometer readings on a shift by id. A null reading is sent as null.
     */
    suspend fun setOdometer(shiftId: String, odometerStart: Int?, odometerEnd: Int?): Result<Shift> =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("p_shift_id", shiftId)
                put("p_odometer_start", odometerStart)
                put("p_odometer_end", odometerEnd)
            }
            val result = callRpc("set_shift_odometer", body)
            // Refreshes only on success, so the published status follows the server's view of the
            // edited shift.
            if (result.isSuccess) refresh()
            result
        }

    /** Drop the cached and in-memory clock status. */
    fun forget() {
        cache?.clear()
        _status.value = ClockStatus.Unknown
    }

    /**
     * This user's shifts that started at or after [sinceIso], newest first.
     * A missing user id is a hard error, never an unscoped read.
     */
    suspend fun shiftsSince(sinceIso: String): ApiResult<List<Shift>> =
        withContext(Dispatchers.IO) {
            // Encoded because a raw '+' in an ISO offset would be read as a space in the query
            // string.
            val since = URLEncoder.encode(sinceIso, "UTF-8")
            // At most 400 rows; older shifts past that count are not returned.
            readShifts("clock_in_at=gte.$since&order=clock_in_at.desc&limit=400")
        }

    // ── Punches ────────────────────────────────────────────────────────

    /**
     * Clock in. [backdateMinutes] is how many minutes ago you actually started
     * (0 = now). A null odometer is sent as null.
     */
    suspend fun clockIn(fix: PunchFix, odometer: Int?, backdateMinutes: Int = 0): Result<Shift> =
        punch("clock_in", fix, odometer, "p_backdate_minutes" to backdateMinutes)

    /**
     * Clock out. [adjustMinutes] is sent as `p_adjust_minutes` (0 = now).
     */
    suspend fun clockOut(fix: PunchFix, odometer: Int?, adjustMinutes: Int = 0): Result<Shift> =
        punch("clock_out", fix, odometer, "p_adjust_minutes" to adjustMinutes)

    private suspend fun punch(
        fn: String,
        fix: PunchFix,
        odometer: Int?,
        minutesArg: Pair<String, Int>?,
    ): Result<Shift> = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("p_lat", fix.lat)
            put("p_lng", fix.lng)
            put("p_accuracy_m", fix.accuracyM)
            put("p_odometer", odometer)
            // A null pair leaves the key out of the body, unlike odometer, which is sent as JSON
            // null.
            if (minutesArg != null) put(minutesArg.first, minutesArg.second)
        }
        val result = callRpc(fn, body)
        // A failed refresh() does not change the punch result returned to the caller.
        if (result.isSuccess) refresh()
        result
    }

    /** Resolve an auto-closed shift with a corrected out-time, end odometer and optional note. */
    suspend fun reviewShift(
        shiftId: String,
        correctedClockOutIso: String?,
        odometerEnd: Int?,
        note: String?,
    ): Result<Shift> = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("p_shift_id", shiftId)
            put("p_clock_out_at", correctedClockOutIso)
            put("p_odometer_end", odometerEnd)
            // A blank or whitespace-only note is sent as null rather than an empty string.
            put("p_note", note?.trim()?.takeIf { it.isNotBlank() })
        }
        val result = callRpc("review_shift", body)
        if (result.isSuccess) refresh()
        result
    }

    /**
     * Edit a shift's times after the fact. [reason] is required (P0009).
     * Error codes: P0005 out before in, P0006 future end, P0009 missing reason,
     * P0010 overlap, P0011 >18h / older than a month, P0012 still clocked in.
     */
    suspend fun editShiftTimes(
        shiftId: String,
        clockInIso: String,
        clockOutIso: String,
        reason: String,
    ): Result<Shift> = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            put("p_shift_id", shiftId)
            put("p_clock_in_at", clockInIso)
            put("p_clock_out_at", clockOutIso)
            put("p_reason", reason.trim())
        }
        val result = callRpc("edit_shift_times", body)
        if (result.isSuccess) refresh()
        result
    }

    // ── Layer 1 ────────────────────────────────────────────────────────

    private fun callRpc(fn: String, body: JsonObject): Result<Shift> = try {
        val request = Request.Builder()
            .url("${hub.baseUrl}/rest/v1/rpc/$fn")
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        // use() closes the response, including when decoding throws.
        hub.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                // A 2xx body is decoded as a single Shift; if decoding throws, the generic catch
                // turns it into Other with the exception message.
                Result.success(hub.json.decodeFromString(Shift.serializer(), text))
            } else {
                Result.failure(ClockException(parseError(text, response.code)))
            }
        }
    } catch (e: IOException) {
        // This catch must stay before the Exception catch, since IOException is a subclass and
        // would otherwise be swallowed there.
        Result.failure(ClockException(ClockError.Other("No connection")))
    } catch (e: Exception) {
        Result.failure(ClockException(ClockError.Other(e.message ?: "Unexpected error")))
    }

    /** Map a PostgREST error body to a [ClockError]; unknown codes show the message verbatim. */
    private fun parseError(payload: String, httpCode: Int): ClockError = try {
        val obj = hub.json.decodeFromString(JsonObject.serializer(), payload)
        val code = obj["code"]?.jsonPrimitive?.contentOrNull
        val message = obj["message"]?.jsonPrimitive?.contentOrNull.orEmpty()
        when (code) {
            "P0001" -> ClockError.AlreadyClockedIn
            "P0002" -> ClockError.NeedsReview(message.substringAfterLast(' ').trim())
            "P0003" -> ClockError.NotClockedIn
            "P0005" -> ClockError.Other("The end time is before the start time.")
            "P0006" -> ClockError.Other("The end time is in the future.")
            "P0007" -> ClockError.OdometerBackwards
            "P0009" -> ClockError.Other("Say why you're changing it — a reason is required.")
            "P0010" -> ClockError.Other("Those times overlap another of your shifts.")
            "P0011" -> ClockError.Other("That shift can't be changed here: it's over 18 hours or older than a month. Ask Morgan.")
            "P0012" -> ClockError.Other("Clock out first, then correct the times.")
            else -> ClockError.Other(message.ifBlank { "Server error ($httpCode)" })
        }
    } catch (e: Exception) {
        // A non-JSON or otherwise unparseable error body lands here.
        ClockError.Other("Server error ($httpCode)")
    }

    /**
     * One read of this user's shifts, filtered by `rep_id`. A missing user id
     * is a hard error (never an unscoped read).
     */
    private fun readShifts(query: String): ApiResult<List<Shift>> = try {
        // Without a user id no request is sent; refresh() returns Unknown before it gets here, so
        // only shiftsSince() ever sees this error.
        val me = sessionIdentity.userId ?: return ApiResult.HttpError(-1, "Not signed in")
        // rep_id is always in the filter, so every read is scoped to the signed-in user.
        val url = "${hub.baseUrl}/rest/v1/photographer_shifts?select=*&rep_id=eq.$me&$query"
        val request = Request.Builder().url(url).get().build()
        hub.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (response.isSuccessful) {
                ApiResult.Success(
                    hub.json.decodeFromString(ListSerializer(Shift.serializer()), text.ifBlank { "[]" }),
                )
            } else {
                ApiResult.HttpError(response.code, "Server error (${response.code})")
            }
        }
    } catch (e: IOException) {
        ApiResult.NetworkError(e)
    } catch (e: Exception) {
        ApiResult.HttpError(-1, e.message ?: "Unexpected error")
    }

    private companion object {
        const val SUPPRESS_HOURS = 4L
    }
}
