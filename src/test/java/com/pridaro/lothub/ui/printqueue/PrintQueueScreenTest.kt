/*
 * Drives the print queue through its screen and ViewModel, with two Robolectric shadows as the
 * print host. LoadingWebView keeps each loaded page's HTML and reports the load as successful.
 * RecordingPrintManager records each job's name and paper size. open signs in, optionally saves
 * the Camry's add-ons, queues the given cars and clears both recordings. It then shows the screen
 * and waits until every queued car has documents. Tests compare store state, hub rows, recorded
 * jobs and page HTML.
 */
package com.pridaro.lothub.ui.printqueue

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.data.printqueue.PrintQueueItem
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The print queue through PrintQueueScreen and its ViewModel against the hub stand-in's
 * sticker-api. Robolectric plays the print host: the WebView finishes loading what it is given
 * and the print manager records the jobs handed to it.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1600dp", shadows = [LoadingWebView::class, RecordingPrintManager::class])
class PrintQueueScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container
    /**
     * The queue's state lives here; tests read it directly through items.
     */
    private val store = container.printQueueStore

    /**
     * Queues the cars (posting, store, title) as inventory does; with [capture] the Camry's add-ons
     * (store 1001's package, at an MSRP of [msrpOverride] when given) are saved first.
     */
    private fun open(vararg cars: Triple<Long, Long, String>, capture: Boolean = false, msrpOverride: Long? = null) {
        runBlocking {
            container.authRepository.signIn(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD)
            // Saves add-on package PACKAGE for posting 700101 of store 1001 before anything is
            // queued, passing msrpOverride through.
            if (capture) container.addendumRepository.capture(1001, 700101, PACKAGE, emptyList(), 0, msrpOverride, null)
        }
        // addedAt is 1, 2, 3… in argument order.
        cars.forEachIndexed { i, (posting, dealer, title) -> store.add(PrintQueueItem(posting, title = title, addedAt = i + 1L, dealerId = dealer)) }
        // The item must already be queued to be marked, so this follows the adds.
        if (capture) store.markAddendumCaptured(700101)
        // Both recordings live in companion objects that outlast a test, so they are emptied
        // before each screen is built.
        RecordingPrintManager.jobs.clear()
        LoadingWebView.pages.clear()
        // As PrintQueueRoute builds it.
        val vm = PrintQueueViewModel(container.printQueueStore, container.printQueueRepository, container.storesRepository, container.addendumRepository)
        compose.setContent { LothubTheme { PrintQueueScreen(vm = vm, onBack = {}) } }
        // Each poll settles composition first. On an empty store all is true, so the wait ends at
        // once.
        compose.waitUntil(5_000) { compose.waitForIdle(); store.items.value.values.all { it.documents.isNotEmpty() } }
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * getValue throws when the posting is not queued.
     */
    private fun item(posting: Long) = store.items.value.getValue(posting)

    @Test fun queuedCarsGetTheirDocumentsWhichAreChosenFilteredRemovedAndCleared() {
        open(Triple(700103, 1001, RAV4), Triple(700201, 1002, ACCORD), Triple(700101, 1001, CAMRY))
        // The RAV4's default picks: a window sticker and the English buyers guide.
        assertEquals(setOf("ws-standard", "bg-english"), item(700103).selectedDocIds)
        compose.onAllNodesWithText("Guía del Comprador")[0].performClick()
        compose.onNodeWithContentDescription("Include $ACCORD in printing").performClick()
        // As the assertions show, the second "Change" sets the RAV4's buyers guide override and
        // the fifth sets the Camry's window sticker override.
        compose.onAllNodesWithText("Change")[1].performClick()
        compose.onNodeWithText("As Is — No Dealer Warranty").performClick()
        compose.onAllNodesWithText("Change")[4].performClick()
        compose.onNodeWithText("Toyota Certified Sticker").performClick()
        compose.waitForIdle()
        assertEquals(setOf("ws-standard", "bg-english", "bg-spanish"), item(700103).selectedDocIds)
        assertEquals(listOf(false, "bgo-as-is", "ws-cedar-certified"), listOf(item(700201).included, item(700103).buyersGuideOverrideId, item(700101).windowStickerOverrideId))
        compose.onNodeWithText("Warranty: As Is — No Dealer Warranty").assertExists()

        // The first match is the store filter chip; the RAV4 belongs to store 1001, so it
        // disappears.
        compose.onAllNodesWithText("Harbor Auto Outlet")[0].performClick()
        waitFor(RAV4, present = false)
        compose.onNodeWithText("All stores").performClick()
        compose.onNodeWithContentDescription("Remove $RAV4 from print queue").performClick()
        waitFor(RAV4, present = false)
        assertEquals(setOf(700101L, 700201L), store.items.value.keys)
        compose.onNodeWithText("Clear all").performClick()
        compose.onNodeWithText("Clear").performClick()
        waitFor("Your print queue is empty")
        assertTrue(store.items.value.isEmpty())
    }

    @Test fun theSelectedDocumentsPrintAsOneLetterAndOneLabelJobAndDownloadAgain() {
        // With capture the Camry has add-ons saved, so the label job has content.
        open(Triple(700101, 1001, CAMRY), Triple(700103, 1001, RAV4), capture = true)
        compose.onNodeWithContentDescription("Download documents again for $CAMRY").performClick()
        waitFor("Downloaded 2 documents again for $CAMRY")
        compose.onNodeWithText("Print selected").performClick()
        waitFor("1 addendum label(s) and 3 letter document(s)")
        compose.onNodeWithText("Print both").performClick()
        // Two recorded jobs means both the letter and the label job reached the print manager.
        compose.waitUntil(5_000) { compose.waitForIdle(); RecordingPrintManager.jobs.size == 2 }
        assertEquals(
            listOf("Lot Hub print queue — Letter" to "NA_LETTER", "Lot Hub print queue — Addendum 3.75 × 10.5 in" to "addendum_label"),
            RecordingPrintManager.jobs,
        )
        // The pages are destructured in load order: letter first, then label.
        val (letter, label) = LoadingWebView.pages
        assertTrue(letter, "Stock T24101" in letter && "BUYERS GUIDE" in letter && "@page{size:letter" in letter)
        assertTrue(label, "ADDENDUM" in label && "Total $30845.00" in label && "@page{size:3.75in 10.5in" in label)
    }

    @Test fun anAddendumWhoseMsrpChangedIsSkippedAndTheRestPrints() {
        // The add-ons are saved at an MSRP that differs from the car's, so the label is skipped.
        open(Triple(700101, 1001, CAMRY), capture = true, msrpOverride = 3_000_000)
        waitFor("Add-ons chosen — asking $30,995")
        compose.onNodeWithText("Print selected").performClick()
        compose.onNodeWithText("Print both").performClick()
        waitFor("Printed the rest. This car's MSRP changed — re-check the add-ons.")
        waitFor("MSRP changed — re-check the add-ons")
        // Only the letter job prints, and its name has no paper suffix.
        assertEquals(listOf("Lot Hub print queue" to "NA_LETTER"), RecordingPrintManager.jobs)
    }

    @Test fun addOnsAreCreatedAndSavedFromTheQueue() {
        open(Triple(700101, 1001, CAMRY))
        waitFor("No add-ons chosen yet")
        compose.onNodeWithText("Add-ons").performClick()
        waitFor("Cedar Ridge Protection $995")
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Window tint")
        compose.onNode(hasSetTextAction() and hasText("Price ($)")).performTextInput("250")
        compose.onNodeWithText("Add item").performClick()
        waitFor("Window tint $250")
        // The new item reaches addendum_items as soon as it is added, before the add-ons are
        // saved.
        assertEquals("Window tint", hub.server.rows("addendum_items").last()["name"].text())
        compose.onNodeWithText("Save add-ons").performClick()
        waitFor("Add-ons saved — asking $31,095")
        waitFor("Add-ons chosen — asking $31,095")
        // Saving writes the Camry's chosen lines, and the last three rows are the ones checked.
        assertEquals(listOf("Nitrogen-filled tires", "Paint protection film", "Window tint"),
            hub.server.rows("vehicle_addendum_lines").takeLast(3).map { it["name"].text() })
        waitFor("Save add-ons", present = false)
    }

    private companion object {
        const val RAV4 = "2023 Toyota RAV4"
        const val ACCORD = "2021 Honda Accord"
        const val CAMRY = "2023 Toyota Camry"
        /**
         * Id of store 1001's add-on package, used by capture in open.
         */
        const val PACKAGE = "ad0a2001-0000-4000-8000-000000000001"
    }
}

/** The WebView finishes loading the staged print document at once (its HTML is kept for the test) and hands out a print adapter. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    /**
     * Hands the HTML to the test and fires the success callbacks, so the screen goes on to print
     * without a real page load.
     */
    @Implementation
    public override fun loadUrl(url: String) {
        pages += File(url.removePrefix("file://")).readText()
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    /**
     * The adapter's layout and write steps do nothing; only the job recorded by the print manager
     * matters to the tests.
     */
    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) = Unit
        override fun onWrite(pages: Array<out PageRange>?, out: ParcelFileDescriptor?, cancel: CancellationSignal?, callback: WriteResultCallback?) = Unit
    }

    /**
     * Shared across instances and tests, which is why open clears it.
     */
    companion object { val pages = mutableListOf<String>() }
}

/** The print manager records each job's name and paper size. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += printJobName to attributes?.mediaSize?.id
        return null
    }

    /**
     * Shared across tests and cleared in open.
     */
    companion object { val jobs = mutableListOf<Pair<String, String?>>() }
}
