/*
 * Drives the Time Clock screen end to end against the rows in HubRule's server. Each test signs in
 * through the app container, builds a TimeClockViewModel, renders TimeClockScreen, then taps and
 * types by visible text. It then reads the photographer_shifts table to check what was stored. The
 * helpers share one compose rule, so open must run once per test before waitFor, tap or type. The
 * third test first opens and closes a shift through the repository, so the screen loads with that
 * shift already in the day.
 */
package com.pridaro.lothub.ui.timeclock

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.timeclock.PunchFix
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Time Clock screen and its ViewModel against the hub stand-in's time-clock RPCs. */
@RunWith(AndroidJUnit4::class)
class TimeClockScreenTest {
    /**
     * The assertions read stored rows through hub.server; nothing here inspects the network calls
     * themselves.
     */
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Read once when the test instance is built, so every helper below uses the same container and
     * repositories.
     */
    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val container = app.container

    /**
     * Sign-in blocks until it finishes, so the ViewModel starts with a session. The ViewModel is
     * built outside setContent, so recomposition keeps this one instance.
     */
    private fun open(email: String, password: String) {
        runBlocking { container.authRepository.signIn(email, password) }
        // Built as TimeClockRoute builds it.
        val vm = TimeClockViewModel(container.timeClockRepository, container.punchLocator)
        compose.setContent { LothubTheme { TimeClockScreen(vm, onBack = {}) } }
    }

    /**
     * Polls for up to 5 s until at least one node carries the text. With substring = true a
     * partial label matches, e.g. "On the clock since" before the time that follows it.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits only for an enabled node, so a button still disabled while loading isn't clicked.
     * runCatching drops the failure performScrollTo raises for a node outside any scrollable
     * container, and the click still happens.
     */
    private fun tap(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * performTextInput appends to what the field already holds, which is why a prefilled field is
     * cleared first.
     */
    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)

    /**
     * Takes the photographer's shift whose clock_in_at text sorts last, compared as strings. maxBy
     * throws when the photographer has no shift.
     */
    private fun myShift() = hub.server.rows("photographer_shifts").filter { it["rep_id"].text() == PHOTOGRAPHER_ID }.maxBy { it["clock_in_at"].text()!! }

    @Test fun clockInWithOdometerBackdateAndLocationFixThenOutShowsTheDay() {
        // The permission and a GPS fix are set before the screen opens, so the clock-in can attach
        // the fix: 41.7 and -88.1 are later read back from clock_in_lat and clock_in_lng.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.7
            longitude = -88.1
            accuracy = 8f
            time = System.currentTimeMillis()
        })
        open(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        waitFor("Not clocked in")
        tap("CLOCK IN")
        // 48300 becomes odometer_start. The 30 moves clock_in_at back 30 minutes from now.
        type("Starting odometer", "48300")
        type("Started minutes ago", "30")
        // The dialog's "Clock in" differs from the "CLOCK IN" button only in case, and text
        // matching here is case-sensitive.
        compose.onNodeWithText("Clock in").performClick()
        waitFor("On the clock since", substring = true)
        val open = myShift()
        assertEquals(listOf("48300", "41.7", "-88.1"), listOf("odometer_start", "clock_in_lat", "clock_in_lng").map { open[it].text() })
        // toMinutes truncates, so a 30-minute backdate measures 30, or 31 if a minute boundary
        // passes while the test runs.
        val started = Duration.between(OffsetDateTime.parse(open["clock_in_at"].text()).toInstant(), Instant.now()).toMinutes()
        assertTrue(started in 30L..31L)

        // An ending reading below the start is refused and the shift stays open.
        tap("CLOCK OUT")
        // 48299 is one below the 48300 start, so the screen refuses it and the shift stays open.
        type("Ending odometer", "48299")
        compose.onNodeWithText("Clock out").performClick()
        waitFor("That ending reading is below the starting one — check the numbers.")
        // After the refusal the dialog has to be opened again before a valid reading can be
        // entered.
        tap("CLOCK OUT")
        type("Ending odometer", "48342")
        type("Stopped minutes ago", "10")
        compose.onNodeWithText("Clock out").performClick()
        waitFor("Not clocked in")
        // The day shows 48342 − 48300 = 42 miles.
        waitFor("42 miles")
        val closed = myShift()
        assertEquals("48342", closed["odometer_end"].text())
        // The stop is set 10 minutes back and measured a moment later, so truncation gives exactly
        // 10.
        assertEquals(10L, Duration.between(OffsetDateTime.parse(closed["clock_out_at"].text()).toInstant(), Instant.now()).toMinutes())
    }

    /**
     * An admin reviews a seeded shift: the ending odometer and note are stored, and
     * original_clock_out_at keeps the earlier clock-out. The new clock_out_at, read in the device
     * zone, is the 20:00 entered.
     */
    @Test fun reviewingAnAutoClosedShiftWithTheRealEndOdometerAndNote() {
        open(ADMIN, ADMIN_PASSWORD)
        tap("Review shift")
        // The field opens prefilled, and typing appends, so it is cleared first.
        compose.onNodeWithText("Clocked out at (HH:mm)").performTextClearance()
        type("Clocked out at (HH:mm)", "20:00")
        type("Ending odometer", "20190")
        type("Note", "Forgot to clock out")
        compose.onNodeWithText("Save review").performClick()
        waitFor("Not clocked in")

        // single throws unless exactly one row has this id.
        val shift = hub.server.rows("photographer_shifts").single { it["id"].text() == "5a1f0001-0000-4000-8000-000000000002" }
        assertNotNull(shift["reviewed_at"].text())
        assertEquals(listOf("20190", "Forgot to clock out", "2025-03-06T06:30:00+00:00"), listOf("odometer_end", "note", "original_clock_out_at").map { shift[it].text() })
        // The stored value carries an offset; converting it to ZoneId.systemDefault shows that the
        // HH:mm entry was taken as local time.
        val end = OffsetDateTime.parse(shift["clock_out_at"].text()).toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
        assertEquals(LocalTime.of(20, 0), end)
    }

    @Test fun fixingAnOdometerAndEditingTimesWhichNeedsAReason() {
        runBlocking {
            container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
            // The shift is opened and closed through the repository directly, before any screen
            // exists, so the screen below loads it as a finished shift.
            container.timeClockRepository.clockIn(PunchFix.NONE, null, 90).getOrThrow()
            container.timeClockRepository.clockOut(PunchFix.NONE, null).getOrThrow()
        }
        open(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        tap("Odometer")
        type("Starting odometer", "100")
        type("Ending odometer", "130")
        compose.onNodeWithText("Save").performClick()
        // 130 − 100 = 30 miles for the shift.
        waitFor("30 miles")
        assertEquals(listOf("100", "130"), listOf("odometer_start", "odometer_end").map { myShift()[it].text() })

        tap("Edit times")
        // Saving with the Reason field empty is refused and edit_count stays "0". With a reason it
        // goes to "1" and edit_reason keeps the text.
        compose.onNodeWithText("Save times").performClick()
        waitFor("Say why you're changing it — a reason is required.")
        assertEquals("0", myShift()["edit_count"].text())
        tap("Edit times")
        type("Reason", "Left my phone in the car")
        compose.onNodeWithText("Save times").performClick()
        waitFor("edited", substring = true)
        assertEquals(listOf("1", "Left my phone in the car"), listOf("edit_count", "edit_reason").map { myShift()[it].text() })
    }
}
