/*
 * Runs InventoryScreen with an InventoryViewModel built from the app container for store 1001,
 * against the hub server's tables, after signing in as the photographer. Tests seed local state
 * such as notes, staged photos, sync marks and clips before show, then wait for the "3 of 4"
 * count. They drive search, filters, sort, swipes, long-press notes and the overflow menu, and
 * check hub rows, local stores, saved UI prefs and started intents. Two Robolectric shadows
 * replace framework parts: PrintSpy records print job names, and PdfPages writes the text drawn on
 * each page as the file's bytes. FileProvider's static root cache is emptied before and after
 * every test.
 */
package com.pridaro.lothub.ui.inventory

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import java.io.File
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Store 1001's inventory on the real screen and ViewModel, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h1600dp", shadows = [InventoryScreenTest.PrintSpy::class, InventoryScreenTest.PdfPages::class])
class InventoryScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    /**
     * Resolved on first use; container is derived from it and shares the same application.
     */
    private val app by lazy { ApplicationProvider.getApplicationContext<Application>() }
    private val container by lazy { (app as LotHubApp).container }
    /**
     * Each (postingId, title) pair the screen asks to open, in call order.
     */
    private val opened = mutableListOf<Pair<Long, String>>()

    @Before fun signIn() {
        runBlocking { container.authRepository.signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD) }
    }

    /** FileProvider keeps its roots in a static cache, but each test has its own cache dir. */
    @Before @After fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** The arguments ui/nav/InventoryRoute passes, from the container. */
    private fun viewModel(dealerId: Long = 1001) = with(container) {
        // Argument order must match the constructor's. These are the same store and repository
        // instances the tests seed directly, so seeded data is what the ViewModel sees.
        InventoryViewModel(
            dealerId, vehiclesRepository, authRepository, keyListRepository, notesRepository, dealerReportRepository,
            storeNotesRepository, uiPrefs, stagedPhotoStore, captureSessionStore, stagedRecordRepository, carSyncStatusStore,
            carSyncQueue, listingSendArrangementStore, pendingSendStore, printQueueStore, printQueueRepository,
        )
    }

    /**
     * Returns the ViewModel so a test can read its uiState after driving the screen.
     */
    private fun show(dealerId: Long = 1001) = viewModel(dealerId).also { vm ->
        compose.setContent { LothubTheme { InventoryScreen("Cedar Ridge Toyota", vm, {}, { id, title -> opened += id to title }) } }
    }

    /** Waits, letting the main looper run the hub replies' continuations. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); condition() }
    private fun waitFor(m: SemanticsMatcher) = until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(t: String) = waitFor(hasText(t, substring = true))
    /**
     * Rows are matched by a content description containing "stock #" and the stock number.
     * rowLabel returns that full description, and single fails if there is more than one.
     */
    private fun row(stock: String) = compose.onNode(hasContentDescription("stock #$stock", substring = true))
    private fun rowLabel(stock: String) = row(stock).fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()
    private fun swipe(stock: String, gesture: TouchInjectionScope.() -> Unit) = row(stock).performTouchInput(gesture)
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText(item).performClick()
    }
    /**
     * Waits until an activity start is recorded, then takes it. Each call therefore returns the
     * next intent in order, and it also fails the test if nothing starts within five seconds.
     */
    private fun nextStarted(): Intent {
        until { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun loadsTheStoreWithItsRowDecorations() {
        runBlocking { container.notesRepository.add(1001, 700102, "Low tire") }
        // Two staged photos on 700102 produce its "2 photos in app".
        container.stagedPhotoStore.attach(700102, 1001, 0L, listOf(1L to "w", 2L to "w"))
        // The sync mark on 700101 gives the "Photos synced to the listing" icon.
        container.carSyncStatusStore.markSynced(700101, "sig")
        // Two active clips on 700101 produce its "2 clips".
        repeat(2) {
            hub.server.tables.rows("vehicle_video_clips") += buildJsonObject {
                put("id", UUID.randomUUID().toString()); put("dealer_id", 1001); put("posting_id", 700101); put("status", "active")
            }
        }
        show()
        // The wait is for the key-list part of a row label, and the other decorations are then
        // checked as already present.
        waitFor(hasContentDescription("on key list", substring = true))
        compose.onNodeWithText("3 of 4").assertExists() // the sold car is hidden
        assertTrue(rowLabel("T24101").contains("24 photos, 2 clips, has notes, last comment: Detailed and parked in row C., by Morgan Lee"))
        assertTrue(rowLabel("T24102").contains("2 photos in app, has notes, last comment: Low tire, by Jamie Rivera"))
        assertTrue(rowLabel("T24102").contains("noted today, dealer says ready for photos from Sales desk"))
        assertTrue(rowLabel("U24103").contains("has notes, last comment: Customer hold until Friday., by Sales desk"))
        assertTrue(rowLabel("U24103").contains("on key list"))
        compose.onNodeWithContentDescription("Photos synced to the listing").assertExists()
        // The title handed on includes the condition before the year.
        row("T24101").performClick()
        assertEquals(listOf(700101L to "New 2023 Toyota Camry"), opened)
    }

    @Test fun searchFiltersAndSortApplyAndTheChoicesPersist() {
        show()
        waitText("3 of 4")
        // The search box is the only text field on the screen.
        compose.onNode(hasSetTextAction()).performTextInput("rav4")
        waitText("1 of 4")
        compose.onNodeWithContentDescription("Clear search").performClick()
        compose.onNodeWithText("Filters").performClick()
        compose.onNodeWithText("Used").performClick()
        // Choosing Used and turning Hide sold off shows the used cars including the sold one: 2 of
        // 4.
        compose.onNodeWithText("Hide sold").performClick()
        waitText("2 of 4")
        compose.onNodeWithText("Sort:", substring = true).performClick()
        compose.onNodeWithText("Year").performClick()
        with(container.uiPrefs) { assertEquals(listOf("Used", false, "Year"), listOf(savedCondition, savedHideSold, savedSortField)) }

        // A new ViewModel reads the saved choices back, so it lists only 700104 and 700103, in
        // that order.
        val again = viewModel()
        until { again.uiState.value is InventoryUiState.Success }
        assertEquals(listOf(700104L, 700103L), (again.uiState.value as InventoryUiState.Success).visible.map { it.postingId })
    }

    @Test fun theFiltersNarrowByReadinessPhotosAndTodaysWork() {
        // A photo staged today on 700101 and a note today on 700103 feed the photographed-today
        // and noted-today filters.
        container.stagedPhotoStore.attach(700101, 1001, 0L, listOf(1L to "w"))
        runBlocking { container.notesRepository.add(1001, 700103, "Keys missing") }
        val vm = viewModel()
        fun visible() = (vm.uiState.value as InventoryUiState.Success).visible.map { it.postingId }
        // Filters act on a loaded state; waiting for notedTodayIds makes sure today's notes have
        // arrived too.
        until { (vm.uiState.value as? InventoryUiState.Success)?.notedTodayIds?.isNotEmpty() == true }
        // Each filter is set and then cleared before the next one, so each check sees it alone.
        // Ready and no-photos each keep only 700102, photographed-today keeps 700101, and hiding
        // noted-today drops 700103.
        vm.onReadyForPhotosChange(true)
        assertEquals(listOf(700102L), visible())
        vm.onReadyForPhotosChange(false); vm.onPhotoNoneOnlyChange(true)
        assertEquals(listOf(700102L), visible())
        vm.onPhotoNoneOnlyChange(false); vm.onPhotographedTodayChange(true)
        assertEquals(listOf(700101L), visible())
        vm.onPhotographedTodayChange(false); vm.onHideNotedTodayChange(true)
        assertEquals(listOf(700101L, 700102L), visible())
    }

    @Test fun pullToRefreshSyncsFromAutoClipAndKeepsTheListWhenItCantBeReached() {
        val vm = show()
        waitText("3 of 4")
        // Pulling down on the scrollable list triggers a refresh.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        until { hub.server.rows("store_autoclip_config").first()["last_synced_at"] != null }
        until { !(vm.uiState.value as InventoryUiState.Success).isRefreshing }
        // With the server down, the next refresh fails, yet the count stays "3 of 4".
        hub.server.stop()
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
        waitText("Couldn't reach AutoClip — showing last synced.")
        compose.onNodeWithText("3 of 4").assertExists()
    }

    @Test fun swipingARowTogglesItsKeyRevertedOnFailureAndAddsItToThePrintQueue() {
        show()
        waitText("3 of 4")
        // Narrowing to one row keeps the swipes on the intended car.
        compose.onNode(hasSetTextAction()).performTextInput("T24102")
        waitText("1 of 4")
        // A left swipe offers the key action, and a right swipe offers the print queue.
        swipe("T24102") { swipeLeft() }
        compose.onNodeWithText("Add key").performClick()
        waitText("Added #T24102 to key list")
        assertTrue(hub.server.rows("key_list_items").any { it["posting_id"].text() == "700102" })

        swipe("T24102") { swipeRight() }
        compose.onNodeWithText("Add to print queue").performClick()
        waitText("Added to print queue")
        assertTrue(container.printQueueStore.contains(700102))

        // With the server down, removing the key fails and the row reverts to "on key list".
        hub.server.stop()
        swipe("T24102") { swipeLeft() }
        compose.onNodeWithText("Remove").performClick()
        waitText("No connection — try again.")
        assertTrue(rowLabel("T24102").contains("on key list"))
    }

    @Test fun aQuickNoteFromAPresetOrTextIsPostedAndCanBeUndone() {
        show()
        waitText("3 of 4")
        // A long press opens the quick note sheet, where "Low tire" is offered as a preset.
        row("T24102").performTouchInput { longClick() }
        waitText("Low tire")
        compose.onNodeWithText("Low tire").performClick()
        waitText("Note added")
        assertEquals(listOf("Low tire"), hub.server.rows("vehicle_notes").filter { it["posting_id"].text() == "700102" }.map { it["body"].text() })
        // Undo deletes the note row from the hub.
        compose.onNodeWithText("Undo").performClick()
        waitText("Note removed")
        assertTrue(hub.server.rows("vehicle_notes").none { it["posting_id"].text() == "700102" })

        row("T24102").performTouchInput { longClick() }
        waitText("Post note")
        compose.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Scratch on hood")
        compose.onNodeWithText("Post note").performClick()
        // The new note becomes the row's last comment, credited to the signed-in photographer.
        until { rowLabel("T24102").contains("last comment: Scratch on hood, by Jamie Rivera") }
    }

    @Test fun theNotesReportIsAPdfSharedThroughTheFileProviderOrPrinted() {
        show()
        waitText("3 of 4")
        menu("Generate Report")
        waitText("Report ready")
        compose.onNodeWithText("Email").performClick()
        // Email starts a chooser whose EXTRA_INTENT holds the send intent carrying the PDF's
        // content URI.
        val send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val pdf = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf("application/pdf", "${app.packageName}.fileprovider"), listOf(send.type, pdf.authority))
        // PdfPages writes the drawn text as the file, so the note text can be found in it.
        assertTrue(File(app.cacheDir, "reports/${pdf.lastPathSegment}").readText().contains("Detailed and parked in row C."))

        menu("Generate Report")
        waitText("Report ready")
        compose.onNodeWithText("Print").performClick()
        // Only the job name is recorded, and it is the store name followed by "vehicle notes
        // report".
        assertEquals("Cedar Ridge Toyota vehicle notes report", PrintSpy.jobs.last())
    }

    @Test fun theReportLinkGoesToTheStoreContactsByEmailOrTheShareSheet() {
        show()
        waitText("3 of 4")
        menu("Share")
        // A contact is picked by its content description. Used then limits the link, which adds
        // cond=used to it, and "Email 1" reflects one picked contact.
        compose.onNodeWithContentDescription("Dana Brooks, email dana@cedarridge.test").performClick()
        compose.onNodeWithText("Used").performClick()
        compose.onNodeWithText("Email 1").performClick()
        val mail = nextStarted()
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:dana@cedarridge.test"), listOf(mail.action, mail.dataString))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/reports/cr-7f3a9c51?v=1&cond=used"))

        menu("Share")
        compose.onNodeWithText("Share another way…").performClick()
        val shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing another way sends the link without the condition parameter.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/reports/cr-7f3a9c51?v=1"))
    }

    @Test fun aStoreWithoutAReportLinkSaysSo() {
        // Store 1003 has one car and no report link.
        show(dealerId = 1003)
        waitText("1 of 1")
        menu("Share")
        compose.onNodeWithText("Share another way…").performClick()
        waitText("This store's report link is not available right now.")
        // No activity is started when the link is missing.
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test fun clearingStoreDataDropsTheAppsPhotosButKeepsTheCars() {
        container.stagedPhotoStore.attach(700102, 1001, 0L, listOf(1L to "w"))
        show()
        waitText("3 of 4")
        menu("Clear store data")
        compose.onNodeWithText("Clear").performClick()
        waitText("Store inventory cleared")
        // The staged photo is gone after clearing, while the car count is unchanged.
        assertNull(container.stagedPhotoStore.get(700102))
        compose.onNodeWithText("3 of 4").assertExists()
    }

    /** The print framework's part: records the jobs handed to it. */
    @Implements(PrintManager::class)
    class PrintSpy {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? = null.also { jobs += name }

        /**
         * Static, so it grows across every test in the run; the test reads last() for its own job.
         */
        companion object { val jobs = mutableListOf<String>() }
    }

    /** The PDF host's part, which Robolectric lacks: pages are plain canvases; the file holds the text drawn. */
    @Implements(PdfDocument::class)
    class PdfPages {
        /**
         * Canvases in the order pages were started; writeTo reads them back in that order.
         */
        private val pages = mutableListOf<Canvas>()

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            // Each page is a bitmap canvas sized to the page info, so drawing on it is recorded.
            val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)).also { pages += it }
            // Page has no public constructor, so it is built by reflection around the recorded
            // canvas.
            return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(canvas, info)
        }

        @Implementation fun finishPage(page: PdfDocument.Page) {}

        @Implementation
        fun writeTo(out: OutputStream) = out.write(
            pages.map(::shadowOf).joinToString("\n") { p -> (0 until p.textHistoryCount).joinToString("\n") { p.getDrawnTextEvent(it).text } }.toByteArray(),
        )

        @Implementation fun close() {}
    }
}
