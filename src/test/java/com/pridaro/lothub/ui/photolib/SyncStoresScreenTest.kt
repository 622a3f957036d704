/*
 * Exercises offline photo libraries per store. WorkManager runs in test mode with a synchronous
 * executor, so a queued download runs only once the test driver meets its constraints. Selecting
 * store 1002 downloads its car's 8 photos to disk. An image row for store 1001 with no stored
 * thumbnail makes that store's run fail, and a retry after deleting the row succeeds with nothing
 * to fetch. Deselecting 1002 then removes its files, manifest and synced entry.
 */
package com.pridaro.lothub.ui.photolib

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.photolib.PhotoDownloadQueue
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Keeping a store's photo library on the phone: select downloads it, a failed run retries, deselect purges it. */
@RunWith(AndroidJUnit4::class)
class SyncStoresScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<LotHubApp>()
    private val c = app.container

    @Before fun setUp() {
        // Must run before the ViewModel is built, so that the download queue finds the test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { c.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    /**
     * Ten seconds, since these waits cover whole download runs as well as UI updates.
     */
    private fun waitFor(description: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithContentDescription(description, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the store's queued download run (WorkManager's test driver meets its network constraint). */
    private fun runDownload(dealerId: Long) {
        // First waits for the store's unique work to be queued, then marks its constraints met,
        // which runs it on the synchronous executor.
        compose.waitUntil(5_000) { pending(dealerId) != null }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(pending(dealerId)!!)
    }

    /**
     * Blocks on the WorkInfo future. Returns the id of the first unfinished work under the store's
     * unique name, or null when none is queued.
     */
    private fun pending(dealerId: Long) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(PhotoDownloadQueue.uniqueName(dealerId)).get()
        .firstOrNull { !it.state.isFinished }?.id

    @Test fun selectDownloadsTheLibraryAFailedRunRetriesAndDeselectPurgesIt() {
        // Built as SyncStoresRoute builds it (positionally: the route's parameter names are not the ViewModel's).
        val vm = SyncStoresViewModel(app, c.storesRepository, c.authRepository, c.syncedStoresStore, c.photoLibraryIndexStore, c.photoLibraryStore, c.photoDownloadQueue, c.staleCoversStore)
        compose.setContent { LothubTheme { SyncStoresScreen(viewModel = vm, onBack = {}) } }

        waitFor("Keep Harbor Auto Outlet photos offline")
        compose.onNodeWithContentDescription("Keep Harbor Auto Outlet photos offline").performClick()
        runDownload(1002)
        waitFor("Downloaded: 1 car · 8 photos")
        // One directory per car under photolib/<store>/<posting>, holding one file per photo,
        // hence 8 files.
        val library = File(app.filesDir, "photolib/1002/700201")
        assertEquals(8, library.listFiles()!!.size)

        // A photo whose thumbnail the hub doesn't have: nothing is stored, the store shows the error.
        val images = hub.server.tables.rows("vehicle_images")
        images += JsonObject(mapOf(
            "id" to JsonPrimitive("0b5e0000-0000-4000-8000-000000000001"), "dealer_id" to JsonPrimitive(1001), "posting_id" to JsonPrimitive(700101),
            "position" to JsonPrimitive(1), "storage_path" to JsonPrimitive("1001/700101/missing.jpg"), "sha256" to JsonPrimitive("00"), "status" to JsonPrimitive("active"),
        ))
        compose.onNodeWithContentDescription("Keep Cedar Ridge Toyota photos offline").performClick()
        runDownload(1001)
        waitFor("Couldn't download — tap to retry")
        // Removing every store 1001 image row leaves the retry nothing to fetch, which gives "0
        // cars · 0 photos".
        images.removeAll { it["dealer_id"].text() == "1001" }
        compose.onNodeWithContentDescription("Retry download").performClick()
        runDownload(1001)
        waitFor("Downloaded: 0 cars · 0 photos")

        compose.onNodeWithContentDescription("Keeping Harbor Auto Outlet photos offline, tap to remove").performClick()
        // Removal only happens after this confirmation.
        compose.onNodeWithText("Remove").performClick()
        // Both the library directory and the index manifest must be gone before the synced entry
        // is checked.
        compose.waitUntil(10_000) { !library.exists() && c.photoLibraryIndexStore.manifest(1002) == null }
        assertNull(c.syncedStoresStore.get(1002))
        waitFor("Keep Harbor Auto Outlet photos offline")
    }
}
