/*
 * Checks StoreNotesRepository's notes and contacts for store 1001 with the photographer signed in.
 * After each add, edit or delete, the test reads the store's list back.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class StoreNotesRepositoryTest : SignedInTest() {
    /**
     * Lazy, so the repository is built on first use, after container() has set hubClient and
     * sessionIdentity. An eager initializer would read those lateinit fields before they are set.
     */
    private val repo by lazy { StoreNotesRepository(hubClient, sessionIdentity) }

    @Before fun photographer() = signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)

    @Test fun addEditAndDeleteANote() = runBlocking {
        // Title and body come back trimmed, and createdByName is filled in even though the call
        // passes no name.
        val note = repo.addNote(1001, " Wash bay ", "Closed Mondays ", 1).ok()
        assertEquals(listOf("Wash bay", "Closed Mondays", "Jamie Rivera"), listOf(note.title, note.body, note.createdByName))
        val edited = repo.updateNote(note.id, "Wash bay hours", "Closed Sundays").ok()
        assertEquals(listOf(note.id, "Closed Sundays"), listOf(edited.id, edited.body))
        // The note already in store 1001 lists ahead of the new one.
        assertEquals(listOf("Back lot gate", "Wash bay hours"), repo.notesFor(1001).ok().map { it.title })

        assertEquals(ApiResult.Success(Unit), repo.deleteNote(note.id))
        assertEquals(listOf("Back lot gate"), repo.notesFor(1001).ok().map { it.title })
    }

    @Test fun anEditThatSavesNothingIsAnError() = runBlocking {
        // An update that matches no note gives an HttpError with code -1, not an HTTP status.
        assertEquals(-1, (repo.updateNote("no-such-note", "Gate", "") as ApiResult.HttpError).code)
    }

    @Test fun addAndDeleteAContact() = runBlocking {
        val contact = repo.addContact(1001, "Lee Park", "Porter", "", "lee@cedarridge.test", "", 1).ok()
        assertEquals(listOf("Dana Brooks", "Lee Park"), repo.contactsFor(1001).ok().map { it.name })
        repo.deleteContact(contact.id)
        assertEquals(listOf("Dana Brooks"), repo.contactsFor(1001).ok().map { it.name })
    }
}
