/*
 * Tests store 1001's lot notes and contacts through the screen and its ViewModel. Each test starts
 * from the setup in open, which has signed in and shown the screen with the seeded note "Back lot
 * gate" and contact "Dana Brooks". Dialog edits go through type and save. Afterwards the screen
 * text is compared with the store_notes and store_contacts rows read back from the hub.
 */
package com.pridaro.lothub.ui.lotnotes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pridaro.lothub.HubRule
import com.pridaro.lothub.LotHubApp
import com.pridaro.lothub.hub.text
import com.pridaro.lothub.ui.theme.LothubTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Lot notes of store 1001 through LotNotesScreen and its ViewModel, against the hub stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h891dp")
class LotNotesScreenTest {
    @get:Rule val hub = HubRule()
    @get:Rule val compose = createComposeRule()
    private val container = ApplicationProvider.getApplicationContext<LotHubApp>().container

    /**
     * Runs before each test, so every test starts with both seeded entries loaded and no dialog
     * open.
     */
    @Before fun open() {
        runBlocking { container.authRepository.signIn(HubRule.PHOTOGRAPHER, HubRule.PHOTOGRAPHER_PASSWORD) }
        // As lotNotesNavDestination builds it.
        val vm = LotNotesViewModel(container.storeNotesRepository, 1001)
        compose.setContent { LothubTheme { LotNotesScreen(vm, "Cedar Ridge Toyota", onNavigateBack = {}) } }
        waitFor("Back lot gate")
        waitFor("Dana Brooks")
    }

    /**
     * With present = false it waits for the text to disappear, for example after a delete.
     */
    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Finds the editable field by its label and clears it before typing, so editing replaces the
     * old value instead of appending to it.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(value) }

    /** Saves the dialog and waits until it has closed. */
    private fun save() {
        compose.onNodeWithText("Save").performClick()
        // Waits until no node anywhere contains "Save"; any other on-screen text holding that word
        // would make this time out.
        waitFor("Save", present = false)
    }

    /**
     * Values come back in the table's row order, which is why the expected lists put the seeded
     * entry first.
     */
    private fun titles(table: String, field: String) = hub.server.rows(table).map { it[field].text() }

    @Test fun notesAndContactsAreAddedEditedAndDeleted() {
        compose.onNodeWithText("Add note").performClick()
        type("Title", "Wash bay")
        type("Note", "Closed Mondays")
        save()
        waitFor("Closed Mondays")
        // Tapping an existing note opens it for editing; only its title is changed.
        compose.onNodeWithText("Wash bay").performClick()
        type("Title", "Wash bay hours")
        save()
        waitFor("Wash bay hours")
        // Still two titles, so the edit updated the row in place instead of adding one.
        assertEquals(listOf("Back lot gate", "Wash bay hours"), titles("store_notes", "title"))
        compose.onNodeWithContentDescription("Delete note Wash bay hours").performClick()
        waitFor("Wash bay hours", present = false)
        assertEquals(listOf("Back lot gate"), titles("store_notes", "title"))

        compose.onNodeWithText("Add contact").performClick()
        type("Name", "Lee Park")
        type("Email", "lee@cedarridge.test")
        save()
        waitFor("lee@cedarridge.test")
        assertEquals(listOf("Dana Brooks", "Lee Park"), titles("store_contacts", "name"))
        compose.onNodeWithContentDescription("Delete contact Lee Park").performClick()
        waitFor("Lee Park", present = false)
        assertEquals(listOf("Dana Brooks"), titles("store_contacts", "name"))
    }

    /**
     * Each table keeps only its seeded row, so neither refused entry reached the hub.
     */
    @Test fun aNoteWithoutTitleOrAContactWithoutPhoneAndEmailIsRefusedAndTheDialogStays() {
        compose.onNodeWithText("Add note").performClick()
        type("Note", "No title here")
        compose.onNodeWithText("Save").performClick()
        waitFor("Give the note a title")
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Add contact").performClick()
        type("Name", "Lee Park")
        compose.onNodeWithText("Save").performClick()
        waitFor("Add a phone number or an email")
        // The dialog titled "New contact" is still open after the refusal.
        compose.onNodeWithText("New contact").assertExists()
        assertEquals(listOf(1, 1), listOf(hub.server.rows("store_notes").size, hub.server.rows("store_contacts").size))
    }
}
