/*
 * Exercises MessagesRepository against HubRule's server, signing in as the photographer or the
 * admin per test. It covers reading and acknowledging unread messages, an admin sending to a team
 * mate and seeing it under sent, and the refusals for unknown recipients, blank bodies and
 * non-admin senders.
 */
package com.pridaro.lothub.data.model

import com.pridaro.lothub.HubRule.Companion.ADMIN
import com.pridaro.lothub.HubRule.Companion.ADMIN_PASSWORD
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_ID
import com.pridaro.lothub.HubRule.Companion.PHOTOGRAPHER_PASSWORD
import com.pridaro.lothub.data.net.ApiResult
import com.pridaro.lothub.hub.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class MessagesRepositoryTest : SignedInTest() {
    private val messages by lazy { MessagesRepository(hubClient, sessionIdentity, tokenStore) }

    @Test fun unreadMessagesAndAcknowledge() = runBlocking {
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // The photographer starts with exactly one unread message.
        val unread = messages.unreadForMe().ok().single()
        assertEquals(listOf("Please shoot the new Highlander first.", "Morgan Lee"), listOf(unread.body, unread.sentByName))

        messages.acknowledge(unread.id)
        assertEquals(emptyList<PhotographerMessage>(), messages.unreadForMe().ok())
        // Acknowledging sets acknowledged_at on the server's row and drops the message from the
        // unread list.
        assertNotNull(hub.server.rows("photographer_messages").single { it["id"].text() == unread.id }["acknowledged_at"].text())
    }

    @Test fun anAdminSendsToAnActiveTeamMateAndSeesItInSent() = runBlocking {
        signIn(ADMIN, ADMIN_PASSWORD)
        // Only active team mates are offered as recipients.
        assertEquals(listOf("Jamie Rivera", "Riley Chen"), messages.recipients().ok().map { it.fullName })

        assertEquals(ApiResult.Success(Unit), messages.send(PHOTOGRAPHER_ID, "Row C next"))
        val sent = messages.sent().ok()
        // Sent messages come newest first: the one just sent, then the one the server already
        // held.
        assertEquals(listOf("Row C next", "Please shoot the new Highlander first."), sent.take(2).map { it.body })
        // A just-sent message has no acknowledgement yet, so acknowledgedAt is null.
        assertEquals(listOf(PHOTOGRAPHER_ID, "Morgan Lee", null), sent[0].let { listOf(it.toUserId, it.sentByName, it.acknowledgedAt) })

        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        assertEquals("Row C next", messages.unreadForMe().ok().last().body)
    }

    @Test fun onlyAdminsSendAndOnlyToActiveTeamMates() = runBlocking {
        signIn(ADMIN, ADMIN_PASSWORD)
        // An id with no active team mate gives 404.
        assertEquals(ApiResult.HttpError(404, "recipient_not_found"), messages.send("7e1f4a9b-2c3d-4e5f-9a0b-1c2d3e4f5a04", "Hello"))
        // A body of only spaces counts as empty and gives 400.
        assertEquals(ApiResult.HttpError(400, "bad_request"), messages.send(PHOTOGRAPHER_ID, "  "))
        signIn(PHOTOGRAPHER, PHOTOGRAPHER_PASSWORD)
        // A non-admin is refused both the recipient list and sending, each with 403.
        assertEquals(ApiResult.HttpError(403, "forbidden"), messages.recipients())
        assertEquals(ApiResult.HttpError(403, "forbidden"), messages.send(PHOTOGRAPHER_ID, "Hello"))
    }
}
