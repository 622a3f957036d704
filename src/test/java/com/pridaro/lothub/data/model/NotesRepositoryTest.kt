/*
 * Exercises NotesRepository as the photographer on posting 700101, which already carries another
 * user's note. It covers adding a note, deleting one's own and not another's, and listing only
 * active preset notes.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.net.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NotesRepositoryTest : SignedInTest() {
    private val notes by lazy { NotesRepository(hubClient, sessionIdentity, activityTracker) }

    @Test fun addANoteOnACarAndDeleteIt() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // The body is trimmed, and the author fields come from the signed-in user.
        val note = notes.add(1001, 700101, "  Scratch on the rear bumper ").ok()
        assertEquals(listOf("Scratch on the rear bumper", "Jamie Rivera", PHOTOGRAPHER_ID), listOf(note.body, note.authorName, note.authorId))
        // The new note lists ahead of the existing note.
        assertEquals(listOf(note.id, "c2e4a6b8-0001-4d2f-9a1b-3c5d7e9f0a01"), notes.listForPosting(700101).ok().map { it.id })

        assertEquals(ApiResult.Success(Unit), notes.deleteOwn(note.id))
        assertEquals(1, notes.listForPosting(700101).ok().size)
    }

    @Test fun anotherUsersNoteIsNotDeletedAndOnlyActivePresetsShow() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        val theirs = "c2e4a6b8-0001-4d2f-9a1b-3c5d7e9f0a01"
        // The result isn't checked; the next line shows the other user's note is still there.
        notes.deleteOwn(theirs)
        assertEquals(listOf(theirs), notes.listForPosting(700101).ok().map { it.id })
        // Presets come back in this order and exclude inactive ones.
        assertEquals(listOf("Needs detail", "Low tire", "Keys missing"), notes.getPresets().ok().map { it.body })
    }
}
