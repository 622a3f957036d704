/*
 * Wires PrintQueueRepository by hand over a HubClient signed in as the photographer, with a
 * PrintQueueStore, UiPrefs and StickerDocumentCache. It checks enqueueing, HTML rendering, ticket
 * requests and offline rendering from the cache. The repository and its ActivityTracker launch
 * work in the shared scope, so tests join that scope's children before reading what the work
 * wrote.
 */
package com.pridaro.lothub.data.printqueue

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.activity.ActivityTracker
import com.pridaro.lothub.data.auth.AuthRepository
import com.pridaro.lothub.data.auth.TokenStore
import com.pridaro.lothub.data.model.StoresRepository
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.data.net.HubClient
import com.pridaro.lothub.data.prefs.UiPrefs
import com.pridaro.lothub.data.session.SessionIdentity
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Queueing cars for printing and rendering their documents, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
class PrintQueueRepositoryTest {
    @get:Rule val hub = HubRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var uiPrefs: UiPrefs
    private lateinit var store: PrintQueueStore
    private lateinit var repo: PrintQueueRepository
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Tests join this job's
     * children to wait for work launched in the background.
     */
    private val scope = CoroutineScope(SupervisorJob())

    @Before fun setUp() = runBlocking {
        val tokenStore = TokenStore(context)
        val hubClient = HubClient(tokenStore)
        val tracker = ActivityTracker(context, hubClient, tokenStore, SessionIdentity(tokenStore, StoresRepository(hubClient)), scope)
        uiPrefs = UiPrefs(context)
        store = PrintQueueStore(context)
        repo = PrintQueueRepository(hubClient, tokenStore, store, tracker, uiPrefs, StickerDocumentCache(context), scope)
        AuthRepository(hubClient, tokenStore).signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        Unit
    }

    @Test fun aQueuedCarGetsItsDocumentsAndTheyRenderToHtml() = runBlocking {
        val r = (repo.enqueue(700103) as ApiResult.Success).data
        assertEquals(listOf("ws-standard", "bg-english", "bg-spanish"), r.documents.map { it.templateId })
        // The queued item holds the car's title, two of the three documents selected, and the
        // buyers guide that was picked for it.
        val item = store.items.value.getValue(700103)
        assertEquals("2023 Toyota RAV4 XLE Hybrid", item.title)
        assertEquals(setOf("ws-standard", "bg-english"), item.selectedDocIds)
        assertEquals("Dealer Warranty — Limited (30 days / 1,000 mi)", item.autoResolvedGuideName)
        // Waits for the tracker's launched send, so the print_enqueue event is on the hub before
        // it is read.
        scope.coroutineContext.job.children.forEach { it.join() }
        assertEquals(listOf("print_enqueue"), hub.server.rows("photographer_activity_events").map { it["event_type"].text() })

        val html = (repo.renderDocumentHtml("ws-standard", 700103, null, "window_sticker") as ApiResult.Success).data
        // Passing html as the message prints the rendered page if the check fails.
        assertTrue(html, "Stock U24103" in html && "background:#f4efe6" in html)
        // Success(3) matches the three documents enqueue returned.
        assertEquals(ApiResult.Success(3), repo.redownloadDocuments(700103))

        // Tickets for several cars of one store; a car of another store is refused.
        assertTrue(repo.requestTickets(1001, listOf(700101, 700102)) is ApiResult.Success)
        assertTrue(store.contains(700101) && store.contains(700102))
        // Car 700201 belongs to store 1002, so requesting it under 1001 gives 404.
        assertEquals(ApiResult.HttpError(404, "vehicle_not_found"), repo.requestTickets(1001, listOf(700201)))
    }

    @Test fun anAddendumIsRefusedWhenItsMsrpChangedOrNoneWasCaptured() = runBlocking {
        val docs = (repo.enqueue(700401) as ApiResult.Success).data.documents
        assertEquals(listOf("window_sticker", "addendum"), docs.map { it.docType })
        // Car 700401's addendum is refused with 409 msrp_changed both when rendered and when
        // redownloaded. Car 700101 has no addendum at all.
        assertEquals(ApiResult.HttpError(409, "msrp_changed"), repo.renderDocumentHtml("ad-label", 700401, null, "addendum"))
        assertEquals(ApiResult.HttpError(409, "msrp_changed"), repo.redownloadDocuments(700401))
        assertEquals(ApiResult.HttpError(409, "no_addendum"), repo.renderDocumentHtml("ad-label", 700101, null, "addendum"))
    }

    @Test fun documentsRefreshedOnLeavingACarPrintOfflineAsTheyWereRendered() = runBlocking {
        uiPrefs.printBuyersGuideBackground = false
        repo.enqueue(700201)
        // An explicit bgo-implied override renders the Implied warranty. With the background pref
        // off, the page has no ftc-guide markup.
        val implied = (repo.renderDocumentHtml("bg-english", 700201, "bgo-implied", "buyers_guide") as ApiResult.Success).data
        assertTrue(implied, "WARRANTY: Implied" in implied && "ftc-guide" !in implied)
        // prefetchOnLeave runs in scope, so the join waits until the no-override document is
        // cached.
        repo.prefetchOnLeave(700201)
        scope.coroutineContext.job.children.forEach { it.join() }

        // Rendered with no override, so with the warranty picked for 42,870 miles.
        hub.server.stop()
        // The server is stopped, so this can only succeed from the copy cached by prefetchOnLeave.
        // That copy shows As Is, not the Implied override rendered earlier.
        val guide = (repo.renderDocumentHtml("bg-english", 700201, null, "buyers_guide") as ApiResult.Success).data
        assertTrue(guide, "WARRANTY: As Is" in guide)
        repo.forgetDocuments(700201)
        // Once forgetDocuments drops the cache, the same render fails with NetworkError.
        assertTrue(repo.renderDocumentHtml("bg-english", 700201, null, "buyers_guide") is ApiResult.NetworkError)
    }
}
