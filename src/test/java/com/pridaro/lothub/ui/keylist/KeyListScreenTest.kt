/*
 * Drives the key list screen through its ViewModel and checks both what the screen shows and the
 * rows in the hub's key_list_items table. Each test first calls open, which signs in as the
 * photographer and adds postings 700101 and 700201 beside the seeded one. It can also mark keys
 * collected before the screen is built. The checks poll the hub through expectKeys, because the
 * screen updates before the hub write lands. The only callback the tests observe is opening a
 * vehicle, which writes into opened.
 */
package com.pridaro.lothub.ui.keylist

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The photographer's key list (700103 from the seed, 700101 of store 1001 and 700201 of store
 * 1002 added) through KeyListScreen and its ViewModel, against the hub stand-in.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h891dp")
class KeyListScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container
    /**
     * The (posting id, stock) pair from the last onOpenVehicle call; it stays null until a row's
     * details button is tapped.
     */
    private var opened: Pair<Long, String?>? = null

    /**
     * Must run before any screen interaction, since it sets the content. collected holds posting
     * ids; matching key_list_items rows are marked collected by their row id, so only postings
     * already on the list can be marked.
     */
    private fun open(vararg collected: Long) {
        runBlocking {
            container.authRepository.signIn(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD)
            listOf(700101L, 700201L).forEach { container.keyListRepository.add(it) }
            // Both columns are assumed present, because text()!! throws on a missing value.
            hub.server.rows("key_list_items").filter { it["posting_id"].text()!!.toLong() in collected }
                .forEach { container.keyListRepository.setCollected(it["id"].text()!!, true) }
        }
        // As KeyListRoute builds it.
        val vm = KeyListViewModel(container.keyListRepository, container.storesRepository, container.authRepository, container.notesRepository)
        compose.setContent { LothubTheme { KeyListScreen(vm = vm, onBack = {}, onOpenVehicle = { id, stock -> opened = id to stock }) } }
    }

    /**
     * Substring match, so "0 of 3 collected" is also found inside a longer label; waitUntil throws
     * after 5 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until the hub holds these keys (posting ids, `*` when collected): the list changes before the hub answers. */
    private fun expectKeys(vararg keys: String) = compose.waitUntil(5_000) {
        // Example: rows 700101 (collected) and 700103 give ["700101*", "700103"]; the list is
        // sorted before comparing, so callers must pass keys in sorted order.
        hub.server.rows("key_list_items").map { it["posting_id"].text() + if (it["collected"].text() == "true") "*" else "" }.sorted() == keys.toList()
    }

    /**
     * Matches the row whose content description contains "Stock #<stock>", so the stock number
     * alone picks the row.
     */
    private fun row(stock: String) = compose.onNode(hasContentDescription("Stock #$stock", substring = true))

    /**
     * Opens the "⋮" overflow menu, picks the entry, then confirms it in the dialog that follows.
     */
    private fun menu(item: String, confirm: String) {
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText(item).performClick()
        compose.onNodeWithText(confirm).performClick()
    }

    @Test fun keysOfAllStoresFilteredCollectedRemovedAndRestoredNotedOpenedAndCleared() {
        open()
        // Three keys: the seeded 700103 plus the two added by open.
        waitFor("0 of 3 collected")
        // The chip's count is the filtered store's keys; store 1002 holds only 700201.
        compose.onNodeWithText("Harbor Auto Outlet (1)").performClick()
        waitFor("0 of 1 collected")
        compose.onNodeWithText("All (3)").performClick()
        // Tapping a row toggles its collected flag; T24101 is posting 700101, as the next
        // expectKeys shows.
        row("T24101").performClick()
        waitFor("1 of 3 collected")
        expectKeys("700101*", "700103", "700201")
        // The first details button in list order belongs to U24103 (posting 700103), as the
        // assertion confirms.
        compose.onAllNodesWithContentDescription("Open vehicle details")[0].performClick()
        assertEquals(700103L to "U24103", opened)

        compose.onNodeWithContentDescription("Remove stock #U24103 from key list").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Removed #U24103 from key list")
        expectKeys("700101*", "700201")
        // Undo puts 700103 back uncollected, leaving 700101 as the only collected key.
        compose.onNodeWithText("Undo").performClick()
        expectKeys("700101*", "700103", "700201")

        // A long press opens the note dialog for that car rather than toggling collected.
        row("T24101").performTouchInput { longClick() }
        waitFor("Note on 2023 Toyota Camry")
        compose.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Keys in the lockbox")
        compose.onNodeWithText("Post note").performClick()
        waitFor("Note added")
        assertEquals("Keys in the lockbox", hub.server.rows("vehicle_notes").last()["body"].text())

        // Clearing collected drops only 700101, so two uncollected keys remain.
        menu("Clear collected", "Clear")
        waitFor("0 of 2 collected")
        expectKeys("700103", "700201")
        menu("Clear all from my list", "Clear all")
        waitFor("Your key list is empty")
        expectKeys()
    }

    /**
     * With the hub stopped the remove fails; the filter must still show store 1002's single key
     * rather than fall back to all stores.
     */
    @Test fun aFailedRemoveOfAStoresOnlyKeyKeepsTheStoreFilter() {
        open()
        waitFor("0 of 3 collected")
        compose.onNodeWithText("Harbor Auto Outlet (1)").performClick()
        waitFor("0 of 1 collected")
        hub.server.stop()
        compose.onNodeWithContentDescription("Remove stock #H1187 from key list").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Couldn't remove from key list")
        compose.onNodeWithText("0 of 1 collected", substring = true).assertExists()
    }

    /**
     * Cedar Ridge Toyota holds 700101 and 700103. Clearing collected there removes only 700101,
     * and clear all then removes 700103. Store 1002's collected 700201 is left as the only key.
     */
    @Test fun clearingUnderAStoreFilterLeavesTheOtherStoresKeys() {
        open(700101, 700201)
        waitFor("2 of 3 collected")
        compose.onNodeWithText("Cedar Ridge Toyota (2)").performClick()
        menu("Clear collected", "Clear")
        waitFor("0 of 1 collected")
        expectKeys("700103", "700201*")
        menu("Clear all from my list", "Clear all")
        waitFor("1 of 1 collected")
        expectKeys("700201*")
    }
}
