/*
 * Renders UserDashboardScreen with real MyStatsViewModel and TimeClockViewModel instances after
 * seeding one staged photo record, then punches in and out through the clock card. setUp installs
 * WorkManager's test instance with a synchronous executor before signing in. This lets the test
 * read the clock-out reminder back by its unique name. Checks read the odometer from the hub
 * server's photographer_shifts table and the reminder's state from WorkManager.
 */
package com.pridaro.lothub.ui.dashboard

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.mystats.MyStatsViewModel
import com.pridaro.lothub.ui.theme.LothubTheme
import com.pridaro.lothub.ui.timeclock.TimeClockViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The "Your Work" dashboard: today's numbers and the clock card, punching from the card. */
@RunWith(AndroidJUnit4::class)
class UserDashboardScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val container = app.container

    @Before fun setUp() {
        // This has to run before anything asks WorkManager for its instance; the synchronous
        // executor makes enqueued and cancelled work visible at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A button can be on screen yet disabled; this waits until one with that text is enabled.
     */
    private fun waitEnabled(button: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * also hands back waitEnabled's result unchanged. The scroll brings the card's button into
     * view before the click.
     */
    private fun tap(button: String) = waitEnabled(button).also { compose.onNodeWithText(button).performScrollTo().performClick() }

    /**
     * single fails unless exactly one work item was ever enqueued under this unique name.
     */
    private fun reminder() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("clock-out-reminder").get().single().state

    /**
     * The open shift is the photographer's row with no clock_out_at; single fails if there are
     * none or several.
     */
    private fun openShift() = hub.server.rows("photographer_shifts").single { it["rep_id"].text() == PHOTOGRAPHER_ID && it["clock_out_at"].text() == null }

    @Test fun todaysNumbersAndPunchingInAndOutFromTheCardSchedulesThenCancelsTheReminder() {
        val tables = hub.server.tables
        // withDefaults fills the other columns, so only creator, posting, store and count are set.
        // 12 photos on one car is what gives "12 photos · 12 per car".
        tables.rows("staged_photo_records") += tables.withDefaults("staged_photo_records", JsonObject(mapOf(
            "created_by" to JsonPrimitive(PHOTOGRAPHER_ID), "posting_id" to JsonPrimitive(700101),
            "store_id" to JsonPrimitive(1001), "photo_count" to JsonPrimitive(12),
        )))
        // Built as UserDashboardRoute builds them.
        val stats = MyStatsViewModel(container.myStatsRepository, container.timeClockRepository)
        val clock = TimeClockViewModel(container.timeClockRepository, container.punchLocator)
        // The three trailing callbacks are no-ops; this test does not navigate.
        compose.setContent { LothubTheme { UserDashboardScreen(stats, clock, {}, {}, {}) } }

        waitFor("12 photos · 12 per car")
        tap("CLOCK IN")
        compose.onNodeWithText("Starting odometer").performTextInput("48300")
        compose.onNodeWithText("Clock in").performClick()
        waitEnabled("CLOCK OUT")
        // The odometer typed into the dialog is stored on the open shift.
        assertEquals("48300", openShift()["odometer_start"].text())
        // Clocking in leaves the reminder enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, reminder())

        tap("CLOCK OUT")
        compose.onNodeWithText("Ending odometer").performTextInput("48342")
        compose.onNodeWithText("Clock out").performClick()
        // 48342 − 48300 = 42 miles driven, shown on the card once the shift closes.
        waitFor("42 miles  ·  edit")
        // Clocking out cancels the reminder.
        assertEquals(WorkInfo.State.CANCELLED, reminder())
    }
}
