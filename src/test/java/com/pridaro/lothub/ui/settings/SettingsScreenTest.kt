/*
 * Runs SettingsScreen and VideoSettingsScreen under Robolectric, with a test WorkManager and a
 * photographer signed in to HubRule's server. showSettings passes the container's parts to the
 * screen and turns each navigation callback into an entry in opened, so tests can check both the
 * saved preferences and what would have been opened. Log out and Sync now do real work through the
 * container: Log out signs out and clears the time clock, and Sync now starts a photo sync and
 * returns the pending car count that the screen shows. The tests cover preference toggles,
 * diagnostics upload, freeing camera storage through the system delete request, and video settings
 * that change how upload work is scheduled.
 */
package com.pridaro.lothub.ui.settings

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.media.TestMediaStore
import com.pridaro.lothub.data.prefs.ReminderSnooze
import com.pridaro.lothub.data.sync.SyncState
import com.pridaro.lothub.data.sync.VideoSyncQueue
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Settings and video settings with the container's parts, passed as AppNavSettingsEntry and VideoSettingsRoute pass them. */
@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    /**
     * Brings up the hub server whose tables the tests read back.
     */
    @get:Rule val hub = HubRule()
    /**
     * An activity-backed rule, so the delete request can be read from the activity's shadow and
     * answered.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val c = app.container
    /**
     * Records navigation in call order, for example "video-settings" then "login".
     */
    private val opened = mutableListOf<String>()

    @Before fun setUp() {
        // WorkManager must be set up for tests before any screen or store enqueues work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Signs in before the screen is shown, so hub calls and logging out have a session to use.
        runBlocking { c.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    private fun showSettings() = compose.setContent {
        LothubTheme {
            SettingsScreen(
                uiPrefs = c.uiPrefs, onBack = {}, onVideoQualityClick = { opened += "video-settings" }, onSyncStoresClick = {},
                onUpdatesClick = {}, onChangePasswordClick = {},
                onLogOut = { c.authRepository.signOut(); c.timeClockRepository.forget(); opened += "login" },
                onAppProbeClick = {}, onGuideSizingClick = {}, onSendMessageClick = {},
                sessionIdentity = c.sessionIdentity, diagnosticsReporter = c.diagnosticsReporter, reminderSnooze = c.reminderSnooze,
                shootGuideRepository = c.shootGuideRepository, purgeReadiness = c.cameraRollPurgeReadiness,
                onSyncNow = {
                    val cars = c.cameraRollPurgeReadiness.pendingCars(c.carSyncStatusStore)
                    c.appScope.launch { c.cameraRollPurgeReadiness.syncPendingPhotos(cars) }
                    cars.size
                },
            )
        }
    }

    /**
     * Scrolls first, because the settings list may leave the node off screen, which would make the
     * click fail.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds rows by content description, for cards whose label is not matched as plain text.
     */
    private fun card(label: String) = compose.onNodeWithContentDescription(label).performScrollTo().performClick()
    /**
     * Matches on a substring and waits up to 10 s, for messages that appear after hub or storage
     * work.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun switchesRemindersVideoSettingsAndLogOut() {
        // A snoozed reminder makes the Hidden reminders section with its Unhide action appear.
        c.reminderSnooze.snooze(ReminderSnooze.BILLING)
        showSettings()
        // Opening Video quality only records "video-settings"; it does not navigate.
        card("Video quality")
        click("Use shooting guides")
        click("Window sticker backgrounds")
        click("Buyers guide backgrounds")
        // The guides toggle turns on the opt-out, while the two background toggles turn their
        // printing options off.
        assertTrue(c.uiPrefs.shootGuideOptOut)
        assertFalse(c.uiPrefs.printWindowStickerBackground || c.uiPrefs.printBuyersGuideBackground)

        // Unhide clears every snooze, so the section disappears and the active list is empty.
        click("Unhide")
        compose.onNodeWithText("Hidden reminders").assertDoesNotExist()
        assertEquals(emptyList<Any>(), c.reminderSnooze.active())

        card("Log out")
        // Only the two navigating actions are recorded, in the order they were tapped.
        assertEquals(listOf("video-settings", "login"), opened)
        assertFalse(c.authRepository.hasSession())
    }

    @Test fun diagnosticsAreSentAndTheirReferenceShown() {
        showSettings()
        card("Send diagnostics")
        compose.onNodeWithText("Send").performClick()
        waitFor("Your reference is")
        // The diagnostics row's id, as stored by the hub.
        val id = hub.server.rows("device_diagnostics").single()["id"].text()!!
        // The reference shown is the first four characters of the id, with hyphens removed and
        // uppercased; an id starting "ab12-" would show AB12.
        compose.onNodeWithText(id.replace("-", "").take(4).uppercase()).assertExists()
    }

    @Test fun cameraStorageIsFreedOnlyWhenNothingWaitsAndThroughTheSystemsDeleteRequest() {
        // Registers the test media store before rows are inserted through the content resolver.
        TestMediaStore.register()
        // Three days ago, in seconds, is used for date_added; datetaken below gets the same time
        // in milliseconds.
        val old = System.currentTimeMillis() / 1000 - 3 * 24 * 3600
        for (collection in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            app.contentResolver.insert(collection, ContentValues().apply {
                // Each row is 1000 bytes under DCIM/Camera/, so the two rows add up to the 2 KB
                // reported at the end.
                put("date_added", old); put("datetaken", old * 1000); put("_size", 1000); put("relative_path", "DCIM/Camera/")
            })
        }
        // A car still queued for sync blocks freeing storage.
        c.carSyncStatusStore.markQueued(700102, "7", 1001)
        showSettings()

        card("Free up camera storage")
        waitFor("1 vehicle with photos still syncing")
        // Sync now launches the sync on the app scope and returns the pending car count, here 1,
        // which fills the next message.
        compose.onNodeWithText("Sync now").performClick()
        waitFor("Syncing 1 vehicle. Try again once it finishes.")
        compose.onNodeWithText("OK").performClick()

        // Once the car is synced nothing waits, so the purge offers both camera roll items.
        c.carSyncStatusStore.markSynced(700102, "7")
        card("Free up camera storage")
        waitFor("Delete 2 items from the camera roll?")
        compose.onNodeWithText("Delete").performClick()
        // Lets the delete request start before the shadow is read.
        compose.waitForIdle()
        // The system asks; the user agrees and the media store deletes the two items.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // The delete confirmation is started for a result, with the action the test environment
        // gives it.
        assertEquals("test.CONFIRM_DELETE", request.intent.action)
        for (collection in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            // Does the system's part: it removes the row with id 1 from each collection, the two
            // rows inserted above.
            app.contentResolver.delete(ContentUris.withAppendedId(collection, 1), null, null)
        }
        // A RESULT_OK reply makes the screen report what was deleted: 2 × 1000 bytes, shown as 2
        // KB.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor("Deleted 2 items and freed 2 KB.")
    }

    @Test fun videoSettingsAreSavedAndTheUploadRulesReapplied() {
        val clips = c.stagedVideoClipStore
        // A 4-byte clip waits on the phone for car 700101.
        clips.attach(700101, 1001, null, 1L, clips.newClientRef(), { "clip".byteInputStream() }, "video/mp4", 4L)
        // Enqueues video sync for a second car, so unique upload work exists whose constraints can
        // change.
        c.videoSyncQueue.enqueue(700201, 1002)
        compose.setContent { LothubTheme { VideoSettingsScreen(c.uiPrefs, c.videoSyncQueue) {} } }

        click("Small")
        // The quality is saved by its name.
        assertEquals("SMALL", c.uiPrefs.videoQualityName)
        // Back on: the clips waiting on this phone are queued.
        click("Upload automatically")
        assertFalse(c.uiPrefs.videoAutoUpload)
        click("Upload automatically")
        // Turning auto-upload back on marks the waiting clip's car QUEUED.
        assertEquals(SyncState.QUEUED, c.videoStatusStore.get(700101)?.state)
        // Wi-Fi only off: the waiting upload may now use any network.
        click("Wi-Fi only")
        assertFalse(c.uiPrefs.videoWifiOnly)
        // Exactly one ENQUEUED entry must exist under the global video work name, or single fails.
        val drain = WorkManager.getInstance(app).getWorkInfosForUniqueWork(VideoSyncQueue.GLOBAL_WORK).get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        // CONNECTED means any network, not only an unmetered one.
        assertEquals(NetworkType.CONNECTED, drain.constraints.requiredNetworkType)
    }
}
