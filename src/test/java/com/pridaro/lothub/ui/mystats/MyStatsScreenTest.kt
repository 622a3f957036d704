/*
 * Seeds the hub with the photographer's staged-photo records, a capture session and a shift, all
 * timed relative to t0 within today. My Stats opens signed out, so its first load fails. After a
 * sign-in, "Try again" reloads it. The test then checks the first and last action times and how
 * often each expected figure appears on screen.
 */
package com.pridaro.lothub.ui.mystats

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.ui.theme.LothubTheme
import com.pridaro.lothub.ui.timeclock.formatClockMillis
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** My Stats over the caller's staged-photo records, capture sessions and shifts on the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class MyStatsScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Numbers are stored as JSON numbers and everything else as strings. withDefaults fills the
     * table's remaining columns before the row is appended.
     */
    private fun add(table: String, vararg values: Pair<String, Any>) {
        val tables = hub.server.tables
        tables.rows(table) += tables.withDefaults(table, JsonObject(values.associate { (k, v) ->
            k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())
        }))
    }

    @Test fun todayAndThisWeekFromRecordsSessionsAndShiftsAndARetryAfterAFailedLoad() {
        val minute = 60_000L
        // t0 is three hours ago, but never earlier than one minute past local midnight. For
        // example, at 10:00 it is 07:00, and at 01:00 it is 00:01, so the shift start stays on
        // today.
        val t0 = maxOf(System.currentTimeMillis() - 180 * minute, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + minute)
        // Instant.toString gives an ISO-8601 UTC timestamp, the form the rows store.
        fun at(offsetMinutes: Long) = Instant.ofEpochMilli(t0 + offsetMinutes * minute).toString()
        add("staged_photo_records", "created_by" to PHOTOGRAPHER_ID, "posting_id" to 700101, "store_id" to 1001, "photo_count" to 10, "created_at" to at(10))
        add("staged_photo_records", "created_by" to PHOTOGRAPHER_ID, "posting_id" to 700201, "store_id" to 1002, "photo_count" to 14, "created_at" to at(50))
        // Eight days back: outside this week.
        add("staged_photo_records", "created_by" to PHOTOGRAPHER_ID, "posting_id" to 700301, "store_id" to 1003, "photo_count" to 9, "created_at" to at(-8 * 24 * 60))
        // The session runs from minute 5 to 45, i.e. 40 minutes on posting 700101.
        add("photographer_sessions", "rep_id" to PHOTOGRAPHER_ID, "store_id" to 1001, "posting_id" to 700101, "opened_at" to at(5), "finished_at" to at(45))
        // The odometer runs 100 to 142 over a 120-minute shift.
        add("photographer_shifts", "rep_id" to PHOTOGRAPHER_ID, "clock_in_at" to at(0), "clock_out_at" to at(120), "odometer_start" to 100, "odometer_end" to 142)

        // Signed out, the numbers can't load; signed in, "Try again" loads them.
        val vm = MyStatsViewModel(container.myStatsRepository, container.timeClockRepository) // as MyStatsRoute builds it
        compose.setContent { LothubTheme { MyStatsScreen(vm, onBack = {}) } }
        waitFor("Couldn't load your numbers.")
        runBlocking { container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
        compose.onNodeWithText("Try again").performClick()

        // The earliest event is the session opening at minute 5, which comes before the first
        // record at minute 10.
        waitFor(formatClockMillis(t0 + 5 * minute)) // first action
        // The latest event is the second record at minute 50, which comes after the session
        // finished at 45.
        waitFor(formatClockMillis(t0 + 50 * minute)) // last action
        // Today's and the week's figures agree (the older record is left out): 2 cars in 2 lots, 24
        // photos, 2 h on the clock, 42 miles, and 40 session minutes over 2 cars.
        assertEquals(listOf(4, 2, 2, 2, 1), listOf("2", "24", "2h 00m", "42", "20m 00s").map(::count))
    }
}
