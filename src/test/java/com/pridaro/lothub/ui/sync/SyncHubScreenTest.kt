/*
 * Tests SyncHubScreen over the app's photo and video status stores, the sync queues and
 * WorkManager. WorkManager runs on a synchronous executor, so queries about work see enqueued work
 * straight away. The single test seeds one synced car, one photo failure, one video failure and
 * one staged clip. It then checks the summary counts, the rows and their messages, the retry and
 * upload actions with the unique work each enqueues, and clearing finished records. Rows live in a
 * lazy list, so row() scrolls to each one before it is checked or tapped.
 */
package com.pridaro.lothub.ui.sync

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The sync hub over the app's photo and video status stores and WorkManager. */
@RunWith(AndroidJUnit4::class)
class SyncHubScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val c = app.container

    @Before fun setUp() {
        // The synchronous executor runs WorkManager's bookkeeping inline, so work info is current
        // when read.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { c.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    /**
     * Unlike the other helpers, this one matches the whole text, so summary lines must match
     * exactly.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the list until a row holding [text] is composed. */
    private fun row(text: String) = compose.waitUntil(10_000) {
        // Scrolling fails while no row holds the text, so it is retried until it succeeds or 10 s
        // pass.
        runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Scrolls the row into view before clicking it.
     */
    private fun tap(text: String) = row(text).also { compose.onNodeWithText(text).performClick() }

    private fun enqueued(work: String) = compose.waitUntil(10_000) {
        // Passes only when the unique work has exactly one entry and it is ENQUEUED.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().map { it.state } == listOf(WorkInfo.State.ENQUEUED)
    }

    @Test fun rowsPerCarAndLaneRetryOneRetryAllUploadVideosSyncNowAndClearFinished() {
        // A synced car that is counted as synced and later removed by Clear finished.
        c.carSyncStatusStore.markSynced(700101, "")
        // An auth failure, shown with the sign-in-again message.
        c.carSyncStatusStore.markNeedsAttention(700102, "auth")
        // A failed video upload, shown with the retry message.
        c.videoStatusStore.markNeedsAttention(700201, "upload_failed")
        // A clip staged for car 700301, which is what Upload pending videos sends.
        c.stagedVideoClipStore.attach(700301, 1003, null, 1L, c.stagedVideoClipStore.newClientRef(), { "clip".byteInputStream() }, "video/mp4", 4L)
        // Built as SyncHubRoute builds it (positionally: the route's parameter names are not the ViewModel's).
        val vm = SyncHubViewModel(app, c.carSyncStatusStore, c.carSyncQueue, c.videoStatusStore, c.videoSyncQueue, c.vehiclesRepository, c.uiPrefs)
        compose.setContent { LothubTheme { SyncHubScreen(viewModel = vm, onBack = {}) } }

        // Two cars need attention: the photo failure and the video failure.
        waitFor("1 synced · 0 in progress · 0 waiting · 2 need attention")
        row("#T24101 · Photos")
        row("Please sign in again, then try saving.")
        row("A clip didn't finish uploading. Tap Retry to send again.")

        row("#T24102 · Photos")
        // Picks the Retry button inside that car's own row, out of several Retry buttons.
        compose.onNode(hasText("Retry") and hasParent(hasAnyDescendant(hasText("#T24102 · Photos")))).performClick()
        row("In progress (1)")
        // Retrying one car enqueues unique work named after its posting id.
        enqueued("car-sync-700102")

        tap("Retry all")
        // Retry all also moves the video failure to in progress, for a count of 2.
        row("In progress (2)")
        enqueued("video-upload")

        tap("Upload pending videos")
        // The staged clip's car is the one car with videos to upload.
        waitFor("Uploading videos for 1 car")
        row("#L5521 · Video")

        tap("Sync now")
        // All three cars are now syncing.
        waitFor("Syncing 3 now")

        tap("Clear finished")
        // Only the one synced record is finished, so exactly one is cleared.
        waitFor("Cleared 1 finished record")
        waitFor("0 synced · 3 in progress · 0 waiting · 0 need attention")
        // The cleared car's status record is gone from the store.
        assertEquals(null, c.carSyncStatusStore.get(700101))
    }
}
